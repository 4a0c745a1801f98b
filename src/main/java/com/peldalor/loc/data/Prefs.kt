/*
 * Persists the server URL, auth token and email in a private SharedPreferences file, with setters
 * that normalize values and write asynchronously through apply().
 */
package com.peldalor.loc.data

import android.content.Context

class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("loc", Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_SERVER = "https://loc.example"
    }

    var serverUrl: String
        get() = prefs.getString("serverUrl", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(value) { prefs.edit().putString("serverUrl", value.trimEnd('/')).apply() }
    var authToken: String
        get() = prefs.getString("authToken", "") ?: ""
        set(value) { prefs.edit().putString("authToken", value.trim()).apply() }
    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(value) { prefs.edit().putString("email", value.trim()).apply() }
}
