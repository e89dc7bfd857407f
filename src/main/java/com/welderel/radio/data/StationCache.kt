/*
 * Persists lists of stations in private SharedPreferences, one JSON array string per key, with
 * each element encoded by StationCodec.
 */
package com.welderel.radio.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class StationCache(context: Context) {
    private val prefs = context.getSharedPreferences("welderel_radio_cache", Context.MODE_PRIVATE)

    fun save(key: String, stations: List<Station>) {
        // An empty list is ignored, so an earlier entry stored under the same key stays in place;
        // only the first 80 stations are written.
        if (stations.isEmpty()) return
        val payload = JSONArray().apply {
            stations.take(LIMIT).forEach { put(StationCodec.toJson(it)) }
        }
        prefs.edit().putString(key, payload.toString()).apply()
    }

    fun load(key: String): List<Station> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // If the stored text is not a valid array, the result is an empty list; elements that
        // decode to null are skipped one by one.
        return runCatching {
            val payload = JSONArray(raw)
            buildList {
                repeat(payload.length()) { index ->
                    StationCodec.fromJson(payload.optString(index))?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun clear(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clearFavorites() {
        // Removes every per-user favorites entry at once by matching the prefix that favorites()
        // builds.
        val keys = prefs.all.keys.filter { it.startsWith("favorites_") }
        if (keys.isEmpty()) return
        prefs.edit().apply {
            keys.forEach(::remove)
        }.apply()
    }

    companion object {
        const val DISCOVER = "discover"
        const val POPULAR = "popular"
        const val RECENT = "recent"
        fun favorites(userId: Int) = "favorites_$userId"
        private const val LIMIT = 80
    }
}
