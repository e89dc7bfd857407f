/*
 * Forwards minutes and a time-of-day string, in that order, to the view model's setSleepAt.
 */
package com.welderel.radio.ui

internal class SleepAtSetter(private val viewModel: RadioViewModel) : (Int, String) -> Unit {
    override fun invoke(minutes: Int, timeOfDay: String) {
        viewModel.setSleepAt(minutes, timeOfDay)
    }
}
