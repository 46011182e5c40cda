/*
 * Checks VaultCrypto's primitives under Robolectric. The vault key is wrapped under a master key
 * derived from password, salt and iteration count. Recovery keys are normalised, hex is converted
 * both ways, and password generation and strength scoring are checked. Decryption of each item
 * kind runs through VaultRepository, and TOTP codes are compared with fixed expected values for
 * SHA1, SHA256 and SHA512 at two timestamps.
 */
package com.ralmeria.securevault

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VaultCryptoTest {

    @Test
    fun vaultKeyUnwrapsOnlyWithTheSamePasswordAndSalt() {
        val vaultKey = VaultCrypto.generateVaultKey()
        val salt = VaultCrypto.generateSalt()
        // `wrapped` carries both ciphertext and iv. Unwrapping needs the same password, salt and
        // iteration count, and changing the password or the salt must make decryptVaultKey throw.
        val wrapped = VaultCrypto.encryptVaultKey(vaultKey, VaultCrypto.deriveMasterKey("correct horse", salt, 1000))

        val unwrapped = VaultCrypto.decryptVaultKey(wrapped.ciphertext, VaultCrypto.deriveMasterKey("correct horse", salt, 1000), wrapped.iv)
        assertArrayEquals(vaultKey.encoded, unwrapped.encoded)
        assertThrows(Exception::class.java) {
            VaultCrypto.decryptVaultKey(wrapped.ciphertext, VaultCrypto.deriveMasterKey("wrong horse", salt, 1000), wrapped.iv)
        }
        assertThrows(Exception::class.java) {
            VaultCrypto.decryptVaultKey(wrapped.ciphertext, VaultCrypto.deriveMasterKey("correct horse", VaultCrypto.generateSalt(), 1000), wrapped.iv)
        }
    }

    @Test
    fun recoveryKeyIgnoresDashesAndCase() {
        val key = VaultCrypto.generateRecoveryKey()
        // Both the hash and the derived key must match the formatted key, so VaultCrypto strips
        // dashes and ignores case before using a recovery key.
        val plain = key.replace("-", "").lowercase()
        val salt = VaultCrypto.generateSalt()
        assertEquals(VaultCrypto.hashRecoveryKey(plain), VaultCrypto.hashRecoveryKey(key))
        assertArrayEquals(VaultCrypto.deriveRecoveryKey(plain, salt).encoded, VaultCrypto.deriveRecoveryKey(key, salt).encoded)
    }

    @Test
    fun hexRoundTrips() {
        // Byte 10 becomes "0a", and -1, read as the unsigned 255, becomes "ff". Hex is lowercase
        // and two digits per byte.
        assertEquals("0aff", VaultCrypto.bytesToHex(byteArrayOf(10, -1)))
        assertArrayEquals(byteArrayOf(10, -1), VaultCrypto.hexToBytes("0aff"))
    }

    @Test
    fun passwordGeneratorAndStrength() {
        val none = VaultCrypto.PasswordOptions(16, uppercase = false, lowercase = false, numbers = false, symbols = false)
        val e = assertThrows(IllegalArgumentException::class.java) { VaultCrypto.generatePassword(none) }
        assertEquals("At least one character type must be selected", e.message)
        assertEquals(60, VaultCrypto.calculatePasswordStrength("Abcdefgh1"))
    }

    @Test
    fun decryptReadsEachContentKind() {
        val repo = VaultRepository(ApplicationProvider.getApplicationContext())
        val key = VaultCrypto.generateVaultKey()
        // Wraps the encrypted JSON in a VaultItem with a fixed id and name, so only the type and
        // the content vary.
        fun item(type: String, json: String) = VaultCrypto.encryptAES(json, key).let { VaultItem(1, type, "x", it.ciphertext, it.iv, false) }

        val login = DecryptedPassword(username = "ann", password = "pw", url = "https://bank.test")
        assertEquals(login, repo.decrypt(item("password", login.toJson()), key))
        assertEquals(DecryptedNote("line one\nline two"), repo.decrypt(item("note", DecryptedNote("line one\nline two").toJson()), key))
        val totp = DecryptedTotp(secret = "JBFHX9CSUMMI2IFV", issuer = "Mail", account = "ann", digits = 8)
        // Stored under type "note" yet decrypted as DecryptedTotp, so decrypt chooses the class
        // from the JSON content. The older {"notes": ...} form still reads as a note.
        assertEquals(totp, repo.decrypt(item("note", totp.toJson()), key))
        assertEquals(DecryptedNote("old"), repo.decrypt(item("note", """{"notes":"old"}"""), key))
    }

    @Test
    fun totpCodesMatchRfc6238() {
        val sha1 = DecryptedTotp(secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", digits = 8)
        val sha256 = DecryptedTotp(secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====", digits = 8, algorithm = "SHA256")
        val sha512 = DecryptedTotp(secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA=", digits = 8, algorithm = "SHA512")
        // 59_000 ms falls in 30-second step 1, and 1_111_111_109_000 ms in step 37_037_036
        // (1_111_111_109 / 30, remainder 29).
        assertEquals(listOf("94287082", "46119246", "90693936"), listOf(sha1, sha256, sha512).map { it.currentCode(59_000) })
        assertEquals(listOf("07081804", "68084774", "25091201"), listOf(sha1, sha256, sha512).map { it.currentCode(1_111_111_109_000) })
        // With six digits the same value gives the last six digits of "07081804".
        assertEquals("081804", sha1.copy(digits = 6).currentCode(1_111_111_109_000))
    }
}
