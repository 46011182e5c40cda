/*
 * Exercises VaultRepository and TrpcClient against a fresh server stub per test. It covers
 * registration, vault creation and unlock, and item create, update and delete; tRPC error
 * unwrapping and the session cookie; and the offline path, where unlock and listing fall back to
 * the cache once the server closes, until logout clears it.
 */
package com.ralmeria.securevault

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VaultRepositoryTest {
    @get:Rule
    val stub = StubServerRule()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Built on first use, inside a test, after the rule's before() has set securevault.baseUrl.
     */
    private val repo by lazy { VaultRepository(context) }

    @Test
    fun accountVaultAndItemsRoundTrip() = runBlocking<Unit> {
        repo.register("ann@example.com", "account-pw")
        assertFalse(repo.hasVault())
        val recoveryKey = repo.initializeVault("master-pw")
        // Sixteen dash-separated groups.
        assertEquals(16, recoveryKey.split("-").size)
        assertTrue(repo.hasVault())
        val key = repo.unlockVault("master-pw")

        val login = DecryptedPassword(username = "ann", password = "s3cret", url = "https://bank.test")
        // A null id creates an item. Passing created.id below updates that same item, and single()
        // fails if a duplicate was made instead.
        repo.saveItem(null, "password", "Bank", login.toJson(), key)
        val created = repo.listItems().single()
        assertEquals(login, repo.decrypt(created, key))

        repo.saveItem(created.id, "password", "Bank 2", login.copy(password = "new").toJson(), key)
        val updated = repo.listItems().single()
        assertEquals("Bank 2", updated.name)
        assertEquals("new", (repo.decrypt(updated, key) as DecryptedPassword).password)

        repo.deleteItem(created.id)
        assertTrue(repo.listItems().isEmpty())
    }

    @Test
    fun trpcErrorsUnwrapAndTheSessionCookieIsCarried() = runBlocking<Unit> {
        val client = TrpcClient(context)
        val e = assertThrows(TrpcException::class.java) {
            // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking.
            runBlocking { client.mutation("auth.login", JSONObject().put("email", "nobody@example.com").put("password", "x")) }
        }
        assertEquals("UNAUTHORIZED", e.trpcCode)
        assertEquals(401, e.httpStatus)
        assertEquals("Invalid email or password", e.message)

        client.mutation("auth.register", JSONObject().put("email", "bob@example.com").put("password", "pw"))
        assertTrue(client.hasSession())
        // Succeeds only because the cookie set by register is sent with this query. After
        // clearSession the same query must fail.
        assertEquals(false, (client.query("mfa.totpStatus") as JSONObject).getBoolean("enabled"))
        client.clearSession()
        assertThrows(TrpcException::class.java) { runBlocking { client.query("mfa.totpStatus") } }
    }

    @Test
    fun offlineUnlockAndCacheThenLogoutClearsThem() = runBlocking<Unit> {
        repo.register("cat@example.com", "account-pw")
        repo.initializeVault("master-pw")
        val key = repo.unlockVault("master-pw")
        repo.saveItem(null, "note", "Diary", DecryptedNote("hello").toJson(), key)
        // This listing fills the cache that the offline checks below read after the server closes.
        repo.listItems()

        stub.server.close()
        assertArrayEquals(key.encoded, repo.unlockVault("master-pw").encoded)
        val wrong = assertThrows(Exception::class.java) { runBlocking { repo.unlockVault("wrong-pw") } }
        assertEquals("Wrong master password (checked offline).", wrong.message)
        assertEquals("Diary", repo.listItems().single().name)

        repo.logout()
        assertFalse(repo.hasSession())
        assertFalse(repo.hasCachedKey())
        // With neither a session nor a cached list left, listing must fail.
        assertThrows(Exception::class.java) { runBlocking { repo.listItems() } }
    }
}
