/*
 * Holds one radio station as an immutable value; the computed properties derive display text from
 * its fields again on every read.
 */
package com.welderel.radio.data

data class Station(
    val id: Int,
    val uuid: String,
    val name: String,
    val streamUrl: String,
    val artwork: String,
    val country: String,
    val countryCode: String,
    val tags: String,
    val language: String,
    val codec: String,
    val bitrate: Int,
    val votes: Int,
    val favorited: Boolean = false,
    val homepage: String = "",
) {
    /**
     * Blank parts are dropped, so country "Malaysia", codec "", bitrate 128 gives "Malaysia ·
     * 128kbps"; if all parts are blank the result is "Live stream".
     */
    val meta: String
        get() = listOf(country, codec, if (bitrate > 0) "${bitrate}kbps" else "")
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { "Live stream" }

    /**
     * Keeps at most the first three distinct trimmed tags that are 1 to 24 characters long, in
     * their original order.
     */
    val genres: List<String>
        get() = tags.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length <= 24 }
            .distinct()
            .take(3)

    val shareId: String
        get() = uuid.ifBlank { id.toString() }
}
