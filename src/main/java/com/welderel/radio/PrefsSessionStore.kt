/*
 * Persists the session cookie string in private SharedPreferences under a single key. read returns
 * null until the first write, and write saves asynchronously through apply.
 */
package com.welderel.radio

import android.app.Application
import android.content.Context
import com.welderel.radio.data.SessionStore

class PrefsSessionStore(app: Application) : SessionStore {
    private val prefs = app.getSharedPreferences("welderel_radio", Context.MODE_PRIVATE)
    override fun read(): String? = prefs.getString("session_cookies", null)
    override fun write(value: String) = prefs.edit().putString("session_cookies", value).apply()
}
