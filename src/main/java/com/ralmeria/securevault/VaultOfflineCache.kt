/*
 * Keeps the vault item list as one JSON array file in app-internal storage, which save overwrites,
 * load parses and clear deletes.
 */
package com.ralmeria.securevault

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Persists the vault item list to app-internal storage so the list is
 * available when the user is offline.
 */
class VaultOfflineCache(context: Context) {
    private val file = File(context.filesDir, "vault_cache.json")

    fun save(items: List<VaultItem>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        file.writeText(arr.toString())
    }

    fun load(): List<VaultItem>? {
        if (!file.exists()) return null
        // Unreadable or malformed content yields null, the same as a missing file, instead of
        // throwing.
        return runCatching {
            VaultItem.listFromJson(JSONArray(file.readText()))
        }.getOrNull()
    }

    fun clear() { if (file.exists()) file.delete() }
}
