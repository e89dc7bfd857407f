/*
 * Converts a Station to and from a flat JSON object string, with the stream URL kept under the key
 * "stream"; StationCache stores these strings as array elements.
 */
package com.welderel.radio.data

import org.json.JSONObject

object StationCodec {
    /**
     * Every field is written, so fromJson can rebuild an equal Station from the output.
     */
    fun toJson(station: Station): String = JSONObject().apply {
        put("id", station.id)
        put("uuid", station.uuid)
        put("name", station.name)
        put("stream", station.streamUrl)
        put("artwork", station.artwork)
        put("country", station.country)
        put("countryCode", station.countryCode)
        put("tags", station.tags)
        put("language", station.language)
        put("codec", station.codec)
        put("bitrate", station.bitrate)
        put("votes", station.votes)
        put("favorited", station.favorited)
        put("homepage", station.homepage)
    }.toString()

    /**
     * Returns null for null or blank input, for text that is not a JSON object, or for an entry
     * without a name or stream URL; other missing keys fall back to empty strings, 0 or false.
     */
    fun fromJson(raw: String?): Station? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val item = JSONObject(raw)
            val name = item.optString("name")
            val stream = item.optString("stream")
            // Because runCatching is inline, this return leaves fromJson itself.
            if (name.isBlank() || stream.isBlank()) return null
            Station(
                id = item.optInt("id"),
                uuid = item.optString("uuid"),
                name = name,
                streamUrl = stream,
                artwork = item.optString("artwork"),
                country = item.optString("country"),
                countryCode = item.optString("countryCode"),
                tags = item.optString("tags"),
                language = item.optString("language"),
                codec = item.optString("codec"),
                bitrate = item.optInt("bitrate"),
                votes = item.optInt("votes"),
                favorited = item.optBoolean("favorited"),
                homepage = item.optString("homepage"),
            )
        }.getOrNull()
    }
}
