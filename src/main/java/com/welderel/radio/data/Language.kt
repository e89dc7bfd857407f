/*
 * A language name paired with a station count, compared by value.
 */
package com.welderel.radio.data

data class Language(
    val name: String,
    val stationCount: Int
)
