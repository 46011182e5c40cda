/*
 * Provides the vault's cryptography: hex encoding, PBKDF2 key derivation, AES-GCM encryption,
 * wrapping of a random vault key, recovery-key handling, and password generation and scoring. A
 * master password plus a stored salt is stretched into a master key. The master key encrypts the
 * vault key's hex form through encryptAES, and decryptVaultKey reverses that. Recovery keys are
 * normalized before both derivation and hashing, so dashed uppercase input and plain lowercase
 * input give the same results. One SecureRandom instance supplies every salt, IV, key and password
 * character.
 */
package com.ralmeria.securevault

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object VaultCrypto {

    private val secureRandom = SecureRandom()

    /**
     * Returns two hex characters per byte, so generateIV's 12 bytes become a 24-character string.
     */
    fun randomHex(byteLen: Int): String {
        val bytes = ByteArray(byteLen)
        secureRandom.nextBytes(bytes)
        return bytesToHex(bytes)
    }

    fun generateSalt(): String = randomHex(32)          // 32-byte salt, hex
    fun generateIV(): String = randomHex(12)            // 12-byte IV for AES-GCM, hex

    /**
     * Each byte becomes two lowercase hex digits, so byte -1 is written as "ff" and 10 as "0a".
     */
    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /**
     * Reads the trimmed string in pairs, high nibble first; "0aff" yields bytes 0x0a and 0xff.
     */
    fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            out[i] = ((hi shl 4) + lo).toByte()
        }
        return out
    }

    // =========================
    // Password-based key derivation (PBKDF2 -> AES key)
    // =========================
    fun deriveMasterKey(masterPassword: String, saltHex: String, iterations: Int = 600_000): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val salt = hexToBytes(saltHex)
        // A 256-bit output makes the result an AES-256 key. The same password, salt and iteration
        // count always give the same key, so the salt and the count must be kept with the vault.
        val spec = PBEKeySpec(masterPassword.toCharArray(), salt, iterations, 256)
        val raw = factory.generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    // =========================
    // Vault key (random AES-256 key)
    // =========================
    fun generateVaultKey(): SecretKey {
        val raw = ByteArray(32)
        secureRandom.nextBytes(raw)
        return SecretKeySpec(raw, "AES")
    }

    /**
     * importVaultKey reverses this, giving a 64-character hex string for a 32-byte key.
     */
    fun exportVaultKey(key: SecretKey): String = bytesToHex(key.encoded)

    fun importVaultKey(keyHex: String): SecretKey =
        SecretKeySpec(hexToBytes(keyHex), "AES")

    // =========================
    // AES-GCM
    // =========================
    data class Encrypted(val ciphertext: String, val iv: String) // ciphertext+tag as hex, iv hex

    fun encryptAES(plaintext: String, key: SecretKey): Encrypted {
        // A fresh random IV is drawn on every call, and the returned IV must be stored with the
        // ciphertext for decryption.
        val iv = hexToBytes(generateIV())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // In GCM mode doFinal appends the 128-bit authentication tag, so the ciphertext hex is the
        // plaintext length plus 16 bytes.
        val enc = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return Encrypted(bytesToHex(enc), bytesToHex(iv))
    }

    fun decryptAES(ciphertextHex: String, key: SecretKey, ivHex: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, hexToBytes(ivHex)))
        // doFinal checks the tag and throws instead of returning text if the key, the IV or the
        // ciphertext does not match.
        val plain = cipher.doFinal(hexToBytes(ciphertextHex))
        return String(plain, Charsets.UTF_8)
    }

    // =========================
    // Protect vault key with master key
    // =========================
    fun encryptVaultKey(vaultKey: SecretKey, masterKey: SecretKey): Encrypted =
        encryptAES(exportVaultKey(vaultKey), masterKey)

    /**
     * The wrapped value is the hex text of the key, so the decrypted string is parsed back into
     * key bytes.
     */
    fun decryptVaultKey(encryptedVaultKey: String, masterKey: SecretKey, iv: String): SecretKey =
        importVaultKey(decryptAES(encryptedVaultKey, masterKey, iv))

    // =========================
    // Recovery key (offline secret)
    // =========================
    fun generateRecoveryKey(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        // 32 bytes give 64 hex characters, which the next step splits into 16 uppercase groups of
        // four joined by 15 dashes.
        val hex = bytesToHex(bytes)
        // format in 4-char chunks
        return hex.chunked(4).joinToString("-") { it.uppercase() }
    }

    // Normalize recovery key input to avoid mismatch from case and dashes
    private fun normalizeRecoveryKey(recoveryKey: String): String {
        // For example, "AB12-CD34" becomes "ab12cd34".
        return recoveryKey.replace("-", "").lowercase()
    }

    fun deriveRecoveryKey(recoveryKey: String, saltHex: String): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val salt = hexToBytes(saltHex)
        val normalized = normalizeRecoveryKey(recoveryKey)
        // Uses a fixed 100,000 iterations, independent of the master key default, so this count
        // must stay unchanged for existing recovery data.
        val spec = PBEKeySpec(normalized.toCharArray(), salt, 100_000, 256)
        val raw = factory.generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    fun hashRecoveryKey(recoveryKey: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val normalized = normalizeRecoveryKey(recoveryKey)
        // Hashes the normalized text, giving 64 hex characters that match for any casing or dash
        // placement of the same key.
        val bytes = md.digest(normalized.toByteArray(Charsets.UTF_8))
        return bytesToHex(bytes)
    }

    // =========================
    // Password Generator
    // =========================
    data class PasswordOptions(
        val length: Int,
        val uppercase: Boolean = true,
        val lowercase: Boolean = true,
        val numbers: Boolean = true,
        val symbols: Boolean = true,
        val excludeAmbiguous: Boolean = false
    )

    fun generatePassword(options: PasswordOptions): String {
        val symbolChars = "!@#\$%^&*()_+-=[]{}|;:,.<>?"
        
        var chars = ""
        
        // Ambiguous variants leave out look-alike characters
        if (options.uppercase) {
            chars += if (options.excludeAmbiguous)
                "ABCDEFGHJKLMNPQRSTUVWXYZ"
            else "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        }
        
        if (options.lowercase) {
            chars += if (options.excludeAmbiguous)
                "abcdefghjkmnpqrstuvwxyz"
            else "abcdefghijklmnopqrstuvwxyz"
        }
        
        if (options.numbers) {
            chars += if (options.excludeAmbiguous)
                "23456789"
            else "0123456789"
        }
        
        if (options.symbols) {
            chars += symbolChars
        }
        
        /**
         * This is reached only when all four class flags are false.
         */
        if (chars.isEmpty()) {
            throw IllegalArgumentException("At least one character type must be selected")
        }
        
        /**
         * Each character is drawn uniformly from the combined pool, so larger classes appear more
         * often and a chosen class may be absent. A length of zero or less gives an empty string.
         */
        return (1..options.length)
            .map { chars[secureRandom.nextInt(chars.length)] }
            .joinToString("")
    }

    /**
     * The raw maximum is 50 for length, 40 for classes and 10 for mixing, which is exactly 100.
     * For example, "Abcdefgh1" scores 20 + 30 + 5 + 5 = 60.
     */
    fun calculatePasswordStrength(password: String): Int {
        var score = 0
        
        if (password.length >= 8) score += 20
        if (password.length >= 12) score += 10
        if (password.length >= 16) score += 10
        if (password.length >= 20) score += 10
        
        if (Regex("[a-z]").containsMatchIn(password)) score += 10
        if (Regex("[A-Z]").containsMatchIn(password)) score += 10
        if (Regex("[0-9]").containsMatchIn(password)) score += 10
        if (Regex("[^a-zA-Z0-9]").containsMatchIn(password)) score += 10
        
        // Either order of the two kinds counts, at any distance apart.
        if (Regex("[a-z].*[A-Z]|[A-Z].*[a-z]").containsMatchIn(password)) score += 5
        if (Regex("[a-zA-Z].*[0-9]|[0-9].*[a-zA-Z]").containsMatchIn(password)) score += 5
        
        return minOf(100, score)
    }
}
