/*
 * Converts AlarmSettings to and from a JSON string, nesting the station as a JSON object produced
 * by StationCodec.
 */
package com.welderel.radio.data

import org.json.JSONObject

/** JSON (de)serialisation for [AlarmSettings]. */
object AlarmCodec {

    fun toJson(alarm: AlarmSettings): String {
        val o = JSONObject()
        o.put("enabled", alarm.enabled)
        o.put("hour", alarm.hour)
        o.put("minute", alarm.minute)
        o.put("days", alarm.days)
        alarm.station?.let { o.put("station", JSONObject(StationCodec.toJson(it))) }
        return o.toString()
    }

    fun fromJson(raw: String?): AlarmSettings? {
        if (raw.isNullOrBlank()) return null
        // Any parse failure yields null rather than throwing; missing fields fall back to the
        // AlarmSettings defaults, an out-of-range hour or minute is clamped (25 becomes 23), and a
        // zero day mask becomes every day.
        return runCatching {
            val o = JSONObject(raw)
            AlarmSettings(
                enabled = o.optBoolean("enabled", false),
                hour = o.optInt("hour", 7).coerceIn(0, 23),
                minute = o.optInt("minute", 0).coerceIn(0, 59),
                days = o.optInt("days", ALARM_ALL_DAYS).let { if (it == 0) ALARM_ALL_DAYS else it },
                station = o.optJSONObject("station")?.let { StationCodec.fromJson(it.toString()) },
            )
        }.getOrNull()
    }
}
