package com.talnolin.app.data

import android.content.Context

/**
 * Keeps the signed-in session (access token and refresh cookie) across app starts. Entries are
 * keyed by the backend base, so a session from one server is never sent to another.
 */
class SessionVault(context: Context, private val base: String) {
    private val preferences = context.getSharedPreferences("session_vault", Context.MODE_PRIVATE)

    fun save(token: String, cookie: String) {
        preferences.edit().putString("$base|token", token).putString("$base|cookie", cookie).apply()
    }

    // Null when nothing was saved for this backend, e.g. after clear().
    fun load(): Pair<String, String>? {
        val token = preferences.getString("$base|token", null) ?: return null
        return token to preferences.getString("$base|cookie", null).orEmpty()
    }

    fun clear() {
        preferences.edit().remove("$base|token").remove("$base|cookie").apply()
    }
}
