/*
 * Emits the sleep timer chips: fixed durations, an off chip, and a custom-time chip whose tap only
 * sets pickSleepAt.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welderel.radio.ui.UiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SleepTimerChips(
    state: UiState,
    onSleep: (Int?) -> Unit,
    pickSleepAt: MutableState<Boolean>
) {
    listOf(15, 30, 60, 90).forEach { minutes ->
        val selected = state.sleepMinutes == minutes && state.sleepLabel == null
        TimerChip(label = "${minutes}m", selected = selected, onClick = { onSleep(minutes) })
    }
    // Off is marked whenever sleepMinutes is null, whatever the label.
    TimerChip(label = "Off", selected = state.sleepMinutes == null, onClick = { onSleep(null) })
    // Shows the custom label once one exists, otherwise the placeholder.
    TimerChip(
        label = state.sleepLabel ?: "At…",
        selected = state.sleepLabel != null,
        onClick = { pickSleepAt.value = true }
    )
}
