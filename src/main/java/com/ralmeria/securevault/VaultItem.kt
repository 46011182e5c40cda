/*
 * Holds one vault entry and converts it to and from org.json objects; toJson and fromJson share
 * the same six keys, so items round-trip unchanged.
 */
package com.ralmeria.securevault

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single vault item.
 *
 * @param id             Item identifier
 * @param type           Item type
 * @param name           Display name for this item
 * @param encryptedData  Encrypted payload
 * @param iv             IV used for the encrypted payload
 * @param favorite       Whether the item is marked as a favorite
 */
data class VaultItem(
    val id: Int,
    val type: String,
    val name: String,
    val encryptedData: String,
    val iv: String,
    val favorite: Boolean
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("type", type).put("name", name)
        .put("encryptedData", encryptedData).put("iv", iv).put("favorite", favorite)

    companion object {
        // A missing or mistyped id, type, name, encryptedData or iv throws JSONException; only
        // favorite is optional, defaulting to false.
        fun fromJson(o: JSONObject) = VaultItem(
            id            = o.getInt("id"),
            type          = o.getString("type"),
            name          = o.getString("name"),
            encryptedData = o.getString("encryptedData"),
            iv            = o.getString("iv"),
            favorite      = o.optBoolean("favorite", false)
        )

        // An empty array yields an empty list; one malformed element throws for the whole array.
        fun listFromJson(arr: JSONArray): List<VaultItem> =
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }
}
