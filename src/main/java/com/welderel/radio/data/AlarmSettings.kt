/*
 * Immutable alarm state; day changes produce copies, and toggling never lets the mask lose every
 * day.
 */
package com.welderel.radio.data

data class AlarmSettings(
    val enabled: Boolean = false,
    val hour: Int = 7,
    val minute: Int = 0,
    /** Bit i = day i, with Monday = 0 … Sunday = 6. Default: every day. */
    val days: Int = ALARM_ALL_DAYS,
    val station: Station? = null,
) {
    /** "07:00" — two-digit 24-hour clock label. */
    val timeLabel: String get() = String.format("%02d:%02d", hour, minute)

    fun isDayOn(index: Int): Boolean = (days and (1 shl index)) != 0

    fun withDayToggled(index: Int): AlarmSettings {
        val next = days xor (1 shl index)
        // Example: with days 0x01, toggling Monday gives zero, so the unchanged settings are
        // returned.
        if ((next and ALARM_ALL_DAYS) == 0) return this // never allow zero days
        return copy(days = next)
    }

    companion object {
        /**
         * Index-aligned with the day bits, Monday first.
         */
        val DAY_LABELS = listOf("M", "T", "W", "T", "F", "S", "S")
    }
}
