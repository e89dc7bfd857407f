/*
 * Holds the day mask with all seven weekday bits set.
 */
package com.welderel.radio.data

const val ALARM_ALL_DAYS = 0x7F // Mon..Sun
