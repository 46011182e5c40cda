package com.ralmeria.securevault

import android.content.Context

/**
 * Keeps the server's session cookie in private preferences, so a session outlives the process.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("securevault_session", Context.MODE_PRIVATE)

    var cookie: String?
        get() = prefs.getString("cookie", null)
        set(value) { prefs.edit().putString("cookie", value).apply() }

    fun clear() { prefs.edit().clear().apply() }
}
