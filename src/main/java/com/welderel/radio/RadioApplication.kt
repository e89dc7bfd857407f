/*
 * Creates the single RadioApi at process start, backed by PrefsSessionStore. Reading api before
 * onCreate throws.
 */
package com.welderel.radio

import android.app.Application
import com.welderel.radio.data.RadioApi

class RadioApplication : Application() {
    lateinit var api: RadioApi
        private set

    override fun onCreate() {
        super.onCreate()
        // The radio.origin system property points the app at another site (the stand-in in stubs/).
        val store = PrefsSessionStore(this)
        api = System.getProperty("radio.origin")?.let { RadioApi(origin = it, session = store) }
            ?: RadioApi(session = store)
    }
}
