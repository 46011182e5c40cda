/*
 * Keeps the vault key on the device: it is generated, wrapped and unwrapped locally, and the
 * server only receives wrapped keys, a recovery-key hash and item ciphertext. Account and TOTP
 * methods send JSON bodies straight to the server. unlockVault only has something to fetch once
 * initializeVault has run. A successful unlockVault stores the wrapped key in private preferences,
 * which its offline branch later reads. listItems keeps an item snapshot in the offline cache.
 * logout wipes the session, the snapshot and the cached key together. The biometric helpers move
 * the raw vault key through ciphers from BiometricVaultKeyStore.
 */
package com.ralmeria.securevault

import android.content.Context
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository combining the tRPC client (TrpcClient) with local crypto (VaultCrypto).
 */
class VaultRepository(context: Context) {

    private val appContext = context.applicationContext
    private val trpc = TrpcClient(appContext)
    private val cache = VaultOfflineCache(appContext)
    /**
     * Holds only the password-wrapped vault key with its salt and IV, under the names read by
     * hasCachedKey and the offline unlock branch; unwrapping them still needs the master password.
     */
    private val keyCache = appContext.getSharedPreferences("securevault_keycache", Context.MODE_PRIVATE)

    // ── Account ─────────────────────────────────────────────────────────────

    suspend fun register(email: String, password: String) {
        trpc.mutation(
            "auth.register",
            JSONObject().put("email", email).put("password", password),
        )
    }

    /**
     * Logs in; a non-blank [totpCode] is sent along, trimmed.
     */
    suspend fun login(email: String, password: String, totpCode: String? = null) {
        val body = JSONObject().put("email", email).put("password", password)
        // A null or blank code leaves the field out entirely, so "  " sends no totpCode, while "
        // 123456 " sends "123456".
        if (!totpCode.isNullOrBlank()) body.put("totpCode", totpCode.trim())
        trpc.mutation("auth.login", body)
    }

    /** Current TOTP state (enabled + backup codes left). */
    suspend fun totpStatus(): Pair<Boolean, Int> {
        // The cast throws if the response is not an object; missing fields default to false and 0.
        val r = trpc.query("mfa.totpStatus") as JSONObject
        return r.optBoolean("enabled", false) to r.optInt("backupCodesLeft", 0)
    }

    /** Starts TOTP enrollment; returns the secret + otpauth URL. */
    suspend fun totpBeginSetup(): Pair<String, String> {
        val r = trpc.mutation("mfa.totpBeginSetup", JSONObject()) as JSONObject
        return r.getString("secret") to r.getString("otpauthUrl")
    }

    /** Confirms enrollment with a code; returns the backup codes. */
    suspend fun totpConfirmSetup(code: String): List<String> {
        val r = trpc.mutation(
            "mfa.totpConfirmSetup",
            JSONObject().put("code", code.trim()),
        ) as JSONObject
        val arr = r.getJSONArray("backupCodes")
        // Copies the array into a list in the same order; an empty array gives an empty list.
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /** Disables TOTP, sending the password and a current code. */
    suspend fun totpDisable(password: String, code: String) {
        trpc.mutation(
            "mfa.totpDisable",
            JSONObject().put("password", password).put("code", code.trim()),
        )
    }

    suspend fun hasVault(): Boolean {
        // The safe cast makes a non-object response count as having no vault rather than as an
        // error.
        val data = trpc.query("auth.hasVault") as? JSONObject
        return data?.optBoolean("hasVault", false) ?: false
    }

    fun hasSession(): Boolean = trpc.hasSession()
    /**
     * Checks only for encryptedVaultKey; the offline branch still rethrows if the salt or IV is
     * absent.
     */
    fun hasCachedKey(): Boolean = keyCache.contains("encryptedVaultKey")

    fun logout() {
        trpc.clearSession()
        cache.clear()
        // Clearing all three together stops a later offline unlock from using the previous
        // account's wrapped key.
        keyCache.edit().clear().apply()
    }

    /** Creates the vault on the server and returns the generated recovery key. */
    suspend fun initializeVault(masterPassword: String): String {
        // The same random vault key is wrapped twice: once under a key derived from the master
        // password and once under a key derived from the recovery key, each with its own new salt.
        val vaultKey = VaultCrypto.generateVaultKey()

        val vaultKeySalt = VaultCrypto.generateSalt()
        val masterKey = VaultCrypto.deriveMasterKey(masterPassword, vaultKeySalt)
        val wrapped = VaultCrypto.encryptVaultKey(vaultKey, masterKey)

        val recoveryKey = VaultCrypto.generateRecoveryKey()
        val recoverySalt = VaultCrypto.generateSalt()
        val recoveryDerived = VaultCrypto.deriveRecoveryKey(recoveryKey, recoverySalt)
        val recoveryWrapped = VaultCrypto.encryptVaultKey(vaultKey, recoveryDerived)
        // Only this hash of the recovery key goes to the server; the plain recovery key is
        // returned to the caller alone.
        val recoveryKeyHash = VaultCrypto.hashRecoveryKey(recoveryKey)

        val body = JSONObject()
            .put("masterPassword", masterPassword)
            .put("encryptedVaultKey", wrapped.ciphertext)
            .put("vaultKeyIv", wrapped.iv)
            .put("vaultKeySalt", vaultKeySalt)
            .put("recoveryKeyHash", recoveryKeyHash)
            .put("recoveryEncryptedVaultKey", recoveryWrapped.ciphertext)
            .put("recoveryVaultKeyIv", recoveryWrapped.iv)
            .put("recoveryKeySalt", recoverySalt)

        // If this call throws, the recovery key is never returned and the generated keys are lost
        // with the local values.
        trpc.mutation("auth.initializeVault", body)
        return recoveryKey
    }

    /**
     * Unlocks the vault. Verifies the password server-side and, on success, derives
     * the vault key locally and caches the wrapped key for offline use.
     */
    suspend fun unlockVault(masterPassword: String): SecretKey {
        // Only an IOException leads to the offline path; any other failure, such as a rejected
        // password, propagates.
        val data = try {
            trpc.mutation("auth.verifyMasterPassword", JSONObject().put("masterPassword", masterPassword))
                as JSONObject
        } catch (e: IOException) {
            // Offline fallback: unwrap the cached vault key with the given master password;
            // a failed unwrap is reported as a wrong password.
            if (!hasCachedKey()) throw e
            // If any cached piece is missing, the original network error is rethrown instead of a
            // password error.
            val saltHex = keyCache.getString("vaultKeySalt", null) ?: throw e
            val encKey = keyCache.getString("encryptedVaultKey", null) ?: throw e
            val iv = keyCache.getString("vaultKeyIv", null) ?: throw e
            return try {
                val masterKey = VaultCrypto.deriveMasterKey(masterPassword, saltHex)
                VaultCrypto.decryptVaultKey(encKey, masterKey, iv)
            } catch (ex: Exception) {
                // The original exception is dropped, so any failure in key derivation or
                // decryption surfaces as this message.
                throw Exception("Wrong master password (checked offline).")
            }
        }

        val saltHex = data.getString("vaultKeySalt")
        val encKey = data.getString("encryptedVaultKey")
        val iv = data.getString("vaultKeyIv")

        val masterKey = VaultCrypto.deriveMasterKey(masterPassword, saltHex)
        // If unwrapping throws here, the method exits before the cache is written, so the cached
        // key is left unchanged.
        val vaultKey = VaultCrypto.decryptVaultKey(encKey, masterKey, iv)

        // Cache the wrapped vault key so subsequent unlocks work offline (still needs the password).
        keyCache.edit()
            .putString("vaultKeySalt", saltHex)
            .putString("encryptedVaultKey", encKey)
            .putString("vaultKeyIv", iv)
            .apply()

        return vaultKey
    }

    // ── Biometric quick-unlock ──────────────────────────────────────────────
    // Helpers that prepare the ciphers of BiometricVaultKeyStore and move the
    // raw vault key in and out of it.

    fun biometricAvailable(context: Context): Boolean =
        BiometricVaultKeyStore.hasStoredKey(context)

    /**
     * The returned cipher is the one later passed to saveVaultKeyForBiometric.
     */
    fun biometricEncryptCipher(): Cipher = BiometricVaultKeyStore.createEncryptCipher()

    fun biometricDecryptCipher(context: Context): Cipher =
        BiometricVaultKeyStore.createDecryptCipher(context)

    fun saveVaultKeyForBiometric(context: Context, cipher: Cipher, vaultKey: SecretKey) {
        BiometricVaultKeyStore.saveWrappedVaultKey(context, cipher, vaultKey.encoded)
    }

    fun loadVaultKeyFromBiometric(context: Context, cipher: Cipher): SecretKey {
        val raw = BiometricVaultKeyStore.loadWrappedVaultKey(context, cipher)
        // The raw bytes are converted to hex because importVaultKey takes a hex string.
        return VaultCrypto.importVaultKey(VaultCrypto.bytesToHex(raw))
    }

    fun clearBiometric(context: Context) = BiometricVaultKeyStore.clear(context)

    // ── Vault items ─────────────────────────────────────────────────────────

    suspend fun listItems(): List<VaultItem> =
        try {
            // A successful fetch overwrites the snapshot. Any exception, including a cast or parse
            // failure, falls back to the cache, and with no snapshot the original error is
            // rethrown.
            VaultItem.listFromJson(trpc.query("vault.list") as JSONArray).also { cache.save(it) }
        } catch (e: Exception) {
            // Offline fallback: serve the last saved snapshot.
            cache.load() ?: throw e
        }

    fun decrypt(item: VaultItem, vaultKey: SecretKey): VaultContent {
        val json = VaultCrypto.decryptAES(item.encryptedData, vaultKey, item.iv)
        // Only the type "note" is parsed as an object here; every other type is decoded as a
        // password entry.
        return if (item.type == "note") {
            // A plain note reads "body", then falls back to "notes", then to an empty string.
            val o = JSONObject(json)
            // Notes with kind "totp" hold a TOTP entry.
            if (o.optString("kind") == "totp") DecryptedTotp.fromJson(o)
            else DecryptedNote(body = o.optString("body", o.optString("notes", "")))
        } else {
            DecryptedPassword.fromJson(json)
        }
    }

    /**
     * Encrypts [contentJson] client-side and creates a new item (id == null) or updates one.
     */
    suspend fun saveItem(id: Int?, serverType: String, name: String, contentJson: String, vaultKey: SecretKey) {
        // The content is encrypted again on every save, and the returned IV is sent along with the
        // ciphertext.
        val enc = VaultCrypto.encryptAES(contentJson, vaultKey)
        if (id == null) {
            trpc.mutation(
                "vault.create",
                JSONObject()
                    .put("type", serverType)
                    .put("name", name)
                    .put("encryptedData", enc.ciphertext)
                    .put("iv", enc.iv),
            )
        } else {
            // The update sends no type, so an item's type is not changed through this path.
            trpc.mutation(
                "vault.update",
                JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("encryptedData", enc.ciphertext)
                    .put("iv", enc.iv),
            )
        }
    }

    suspend fun deleteItem(id: Int) {
        // Deletion happens only on the server; the offline snapshot keeps the item until the next
        // successful listItems.
        trpc.mutation("vault.delete", JSONObject().put("id", id))
    }
}
