/*
 * Stores a TOTP entry's seed and code parameters, and converts them to and from JSON; toJson tags
 * the object with kind "totp" so it can be told apart from other vault content.
 */
package com.ralmeria.securevault

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * A TOTP (2FA) entry: its [secret] seed plus the parameters used to derive codes from it.
 */
data class DecryptedTotp(
    val secret: String = "",
    val issuer: String = "",
    val account: String = "",
    val digits: Int = 6,
    val period: Int = 30,
    val algorithm: String = "SHA1"
) : VaultContent {

    override fun toJson(): String = JSONObject()
        .put("kind", "totp")
        .put("secret", secret)
        .put("issuer", issuer)
        .put("account", account)
        .put("digits", digits)
        .put("period", period)
        .put("algorithm", algorithm)
        .toString()

    /**
     * The RFC 6238 code at [timeMillis]: an HMAC ("SHA1", "SHA256" or "SHA512") of the count of
     * periods since the epoch under the base32 secret, dynamically truncated to [digits] digits.
     */
    fun currentCode(timeMillis: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("Hmac" + algorithm.uppercase().replace("-", ""))
        mac.init(SecretKeySpec(base32Decode(secret), "RAW"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / period).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        var modulus = 1L
        repeat(digits) { modulus *= 10 }
        return (binary % modulus).toString().padStart(digits, '0')
    }

    companion object {
        // RFC 4648 base32; padding, spaces and other characters outside the alphabet are skipped.
        private fun base32Decode(text: String): ByteArray {
            val out = ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (c in text.uppercase()) {
                val value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
                if (value < 0) continue
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
            }
            return out.toByteArray()
        }

        // Missing keys fall back to the same defaults as the constructor, so an empty object gives
        // 6 digits, a 30-second period and SHA1; the "kind" key is not read here.
        fun fromJson(o: JSONObject) = DecryptedTotp(
            secret = o.optString("secret", ""),
            issuer = o.optString("issuer", ""),
            account = o.optString("account", ""),
            digits = o.optInt("digits", 6),
            period = o.optInt("period", 30),
            algorithm = o.optString("algorithm", "SHA1")
        )
    }
}
