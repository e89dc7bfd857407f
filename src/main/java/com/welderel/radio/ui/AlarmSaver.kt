/*
 * A function value that hands each AlarmSettings object directly to the view model's saveAlarm.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.AlarmSettings

internal class AlarmSaver(private val viewModel: RadioViewModel) : (AlarmSettings) -> Unit {
    override fun invoke(settings: AlarmSettings) {
        viewModel.saveAlarm(settings)
    }
}
