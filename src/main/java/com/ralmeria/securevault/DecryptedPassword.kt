/*
 * Stores a login's username, password and URL, and converts them to and from JSON; a login made
 * from a TOTP entry also keeps that entry's secret and issuer.
 */
package com.ralmeria.securevault

import org.json.JSONObject

/**
 * A login entry. [totpSecret] and [totpIssuer] are empty unless it was converted from a TOTP entry.
 */
data class DecryptedPassword(
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val totpSecret: String = "",
    val totpIssuer: String = ""
) : VaultContent {

    override fun toJson(): String = JSONObject()
        .put("username", username)
        .put("password", password)
        .put("url", url)
        .put("totpSecret", totpSecret)
        .put("totpIssuer", totpIssuer)
        .toString()

    companion object {
        // Missing keys fall back to empty strings.
        fun fromJson(json: String): DecryptedPassword {
            val o = JSONObject(json)
            return DecryptedPassword(
                username = o.optString("username", ""),
                password = o.optString("password", ""),
                url = o.optString("url", ""),
                totpSecret = o.optString("totpSecret", ""),
                totpIssuer = o.optString("totpIssuer", "")
            )
        }
    }
}
