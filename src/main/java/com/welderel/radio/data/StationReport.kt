/*
 * Reasons for reporting a station, each pairing a short code with a display label.
 */
package com.welderel.radio.data

enum class StationReport(val reason: String, val label: String) {
    OFFLINE("offline", "Not playing"),
    SILENT("silent", "Silent or stuck"),
    WRONG("wrong", "Wrong station"),
    OTHER("other", "Something else"),
}
