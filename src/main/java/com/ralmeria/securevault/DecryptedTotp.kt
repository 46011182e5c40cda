/*
 * Stores a TOTP entry's seed and code parameters, and converts them to and from JSON; toJson tags
 * the object with kind "totp" so it can be told apart from other vault content.
 */
package com.ralmeria.securevault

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

    companion object {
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
