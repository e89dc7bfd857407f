/*
 * Passes a sleep-timer minute count, which may be null, straight to the view model.
 */
package com.welderel.radio.ui

internal class SleepTimerSetter(private val viewModel: RadioViewModel) : (Int?) -> Unit {
    override fun invoke(minutes: Int?) {
        viewModel.setSleepTimer(minutes)
    }
}
