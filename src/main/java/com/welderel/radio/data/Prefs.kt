/*
 * Wraps one private SharedPreferences file as typed properties. Every get reads from the
 * preferences, and every set writes in the background with apply. Stations and alarms go through
 * StationCodec and AlarmCodec, users through hand-built JSON, and recent searches as
 * newline-joined text. Widget stations use keys built from the widget kind and id, so each widget
 * instance keeps its own entry. Nothing is cached in this class, so each read reflects the latest
 * applied write.
 */
package com.welderel.radio.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// preferences UI, simpan dalam SharedPreferences.
class Prefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var themeMode: ThemeMode
        get() = runCatching {
            // A missing key falls back to SYSTEM. An unknown stored name makes valueOf throw, and
            // runCatching turns that into SYSTEM as well.
            ThemeMode.valueOf(prefs.getString(KEY_THEME, null) ?: "SYSTEM")
        }.getOrDefault(ThemeMode.SYSTEM)
        set(value) = prefs.edit().putString(KEY_THEME, value.name).apply()

    var lastStation: Station?
        get() = StationCodec.fromJson(prefs.getString(KEY_LAST_STATION, null))
        set(value) = prefs.edit().putString(
            KEY_LAST_STATION,
            value?.let { StationCodec.toJson(it) },
        ).apply()

    // user terakhir, simpan sebagai JSON dalam device.
    var lastUser: User?
        get() = runCatching {
            // When no user is stored, this returns null early. Malformed JSON throws, and
            // getOrNull turns that into null too.
            val raw = prefs.getString(KEY_LAST_USER, null) ?: return@runCatching null
            val obj = JSONObject(raw)
            // Missing fields take defaults, so an absent username becomes Listener and an absent
            // id becomes 0.
            User(
                id = obj.optInt("id", 0),
                username = obj.optString("username", "Listener"),
                email = obj.optString("email", ""),
                role = obj.optString("role", "user"),
                avatar = obj.optString("avatar", ""),
            )
        }.getOrNull()
        set(value) = prefs.edit().apply {
            if (value == null) remove(KEY_LAST_USER) else putString(
                KEY_LAST_USER,
                JSONObject().apply {
                    put("id", value.id)
                    put("username", value.username)
                    put("email", value.email)
                    put("role", value.role)
                    put("avatar", value.avatar)
                }.toString(),
            )
        }.apply()

    /**
     * When the codec returns null, default AlarmSettings are used instead.
     */
    var alarm: AlarmSettings
        get() = AlarmCodec.fromJson(prefs.getString(KEY_ALARM, null)) ?: AlarmSettings()
        set(value) = prefs.edit().putString(KEY_ALARM, AlarmCodec.toJson(value)).apply()

    /**
     * On read, each line is trimmed, empty lines are dropped, and the list is capped at five.
     */
    var recentQueries: List<String>
        get() = prefs.getString(KEY_RECENT_QUERIES, null)
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.take(RECENT_QUERY_LIMIT)
            ?.toList()
            .orEmpty()
        set(value) = prefs.edit()
            .putString(KEY_RECENT_QUERIES, value.take(RECENT_QUERY_LIMIT).joinToString("\n"))
            .apply()

    // simpan 5 carian paling baru je, yang baru di depan, tanpa pendua.
    fun rememberQuery(query: String) {
        val clean = query.trim()
        if (clean.length < 2) return
        // With [Rock, jazz] stored, remembering Jazz gives [Jazz, Rock]. The setter then cuts the
        // list to five entries, which drops the oldest.
        recentQueries = listOf(clean) + recentQueries.filterNot { it.equals(clean, ignoreCase = true) }
    }

    // ingat tadi tengah main ke tak.
    var playing: Boolean
        get() = prefs.getBoolean(KEY_PLAYING, false)
        set(value) = prefs.edit().putBoolean(KEY_PLAYING, value).apply()

    // The stream the session has loaded, so each widget can tell whether its own station plays.
    var playingStream: String?
        get() = prefs.getString(KEY_PLAYING_STREAM, null)
        set(value) = prefs.edit().putString(KEY_PLAYING_STREAM, value).apply()

    // boleh stream guna data mudah alih.
    var allowMobileData: Boolean
        get() = prefs.getBoolean(KEY_ALLOW_MOBILE_DATA, true)
        set(value) = prefs.edit().putBoolean(KEY_ALLOW_MOBILE_DATA, value).apply()

    // amaran data mudah alih dah ditunjuk.
    var warnedMobileData: Boolean
        get() = prefs.getBoolean(KEY_WARNED_MOBILE_DATA, false)
        set(value) = prefs.edit().putBoolean(KEY_WARNED_MOBILE_DATA, value).apply()

    // stesen untuk setiap widget, ikut jenis dan id widget.
    fun widgetStation(kind: String, widgetId: Int): Station? =
        StationCodec.fromJson(prefs.getString("$KEY_WIDGET_PREFIX${kind}_$widgetId", null))

    /**
     * With kind clock and id 7, the key is widget_station_clock_7. Passing a null station removes
     * that key.
     */
    fun setWidgetStation(kind: String, widgetId: Int, station: Station?) = prefs.edit().apply {
        if (station == null) {
            remove("$KEY_WIDGET_PREFIX${kind}_$widgetId")
        } else {
            putString("$KEY_WIDGET_PREFIX${kind}_$widgetId", StationCodec.toJson(station))
        }
    }.apply()

    /**
     * Does the same removal as passing null to setWidgetStation.
     */
    fun clearWidgetStation(kind: String, widgetId: Int) =
        prefs.edit().remove("$KEY_WIDGET_PREFIX${kind}_$widgetId").apply()

    private companion object {
        private const val PREFS_NAME = "welderel_radio_ui"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_LAST_STATION = "last_station"
        private const val KEY_LAST_USER = "last_user"
        private const val KEY_ALARM = "alarm"
        private const val KEY_RECENT_QUERIES = "recent_queries"
        private const val KEY_PLAYING = "playing"
        private const val KEY_PLAYING_STREAM = "playing_stream"
        private const val KEY_ALLOW_MOBILE_DATA = "allow_mobile_data"
        private const val KEY_WARNED_MOBILE_DATA = "warned_mobile_data"
        private const val KEY_WIDGET_PREFIX = "widget_station_"
        // The getter and setter of recentQueries both use this limit, so they cap at the same
        // count.
        const val RECENT_QUERY_LIMIT = 5
    }
}
