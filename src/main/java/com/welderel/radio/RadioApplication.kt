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
        api = RadioApi(sessionStore = PrefsSessionStore(this))
    }
}
