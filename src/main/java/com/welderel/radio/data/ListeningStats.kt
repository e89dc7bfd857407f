/*
 * Holds listening totals and turns the seconds total into a short hours-and-minutes label.
 */
package com.welderel.radio.data

// rekod dengar: jumlah main + jumlah stesen + jumlah saat.
data class ListeningStats(
    val plays: Int = 0,
    val stations: Int = 0,
    val seconds: Long = 0,
) {
    fun isBlank(): Boolean = plays <= 0
    // label tempoh dalam jam dan minit.
    val durationLabel: String
        get() {
            val totalMinutes = seconds / 60
            return when {
                // For example, 3725 seconds gives 62 minutes, which shows as "1 h 2 m", while 59
                // seconds shows as "less than a minute".
                totalMinutes >= 60 -> "${totalMinutes / 60} h ${totalMinutes % 60} m"
                totalMinutes >= 1 -> "$totalMinutes m"
                seconds > 0 -> "less than a minute"
                else -> "0 m"
            }
        }
}
