package com.ralmeria.securevault

import org.json.JSONObject

/** A secure note: its [body] text, stored under the "body" key. */
data class DecryptedNote(val body: String = "") : VaultContent {
    override fun toJson(): String = JSONObject().put("body", body).toString()
}
