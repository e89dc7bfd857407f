/*
 * Reads the site's version.json (or the one under the radio.origin system property) into a
 * RemoteVersion. Any failure, network or parse, yields null so the caller can tell "unreachable"
 * from "up to date".
 */
package com.welderel.radio.data

import com.welderel.radio.RadioConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {
    private val versionUrl: String
        get() = System.getProperty("radio.origin")?.let { "$it/version.json" } ?: RadioConfig.VERSION_URL

    suspend fun fetch(): RemoteVersion? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL(versionUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", RadioConfig.USER_AGENT)
            }
            val text = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            val json = JSONObject(text)
            RemoteVersion(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                apkUrl = json.optString("apkUrl", ""),
                changelog = json.optString("changelog", ""),
            )
        }.getOrNull()
    }

    /** True when [remote] is a higher versionCode than [currentCode]. */
    fun isNewer(remote: RemoteVersion?, currentCode: Int): Boolean =
        remote != null && remote.versionCode > currentCode
}
