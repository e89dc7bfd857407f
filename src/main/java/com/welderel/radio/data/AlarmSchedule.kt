/*
 * Computes alarm trigger times from a clock time and a weekday bitmask without touching system
 * state, so results depend only on the given Calendar.
 */
package com.welderel.radio.data

import java.util.Calendar

/**
 * Pure day-of-week/time math for the alarm scheduling.
 *
 * Day indices are 0 = Monday … 6 = Sunday, matching [AlarmSettings.days].
 */
object AlarmSchedule {

    /**
     * Returns the epoch-millis of the next trigger after [now], firing at
     * [hour]:[minute] every day allowed by [days] (layout: bit i = day i).
     */
    fun nextTrigger(now: Calendar, hour: Int, minute: Int, days: Int): Long {
        // Cloning keeps the caller's now unchanged while the fields are reset to the target time.
        val candidate = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Start from the next day if today's slot has already passed.
        if (candidate.timeInMillis <= now.timeInMillis) {
            candidate.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Walk forward (at most a full week) to the first allowed day.
        repeat(8) {
            if (days and (1 shl dayIndex(candidate.get(Calendar.DAY_OF_WEEK))) != 0) {
                return candidate.timeInMillis
            }
            candidate.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Only reached when no day in [days] is set.
        return candidate.timeInMillis
    }

    /** Maps [Calendar.DAY_OF_WEEK] (SUNDAY=1 … SATURDAY=7) to 0 = Mon … 6 = Sun. */
    fun dayIndex(calendarDay: Int): Int = (calendarDay - Calendar.MONDAY + 7) % 7
}
