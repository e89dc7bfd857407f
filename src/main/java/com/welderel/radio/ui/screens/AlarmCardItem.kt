/*
 * Lazy-list item that shows the alarm card from the state's alarm settings, passing the caller's
 * station list and change callback straight through.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState

@Composable
internal fun LazyItemScope.AlarmCardItem(
    state: UiState,
    alarmStations: List<Station>,
    onAlarm: (AlarmSettings) -> Unit
) {
    // When neither the alarm nor the player has a station, selectedName is null.
    AlarmCard(
        settings = state.alarm,
        // Falls back to the currently playing station when the alarm has none
        selectedName = state.alarm.station?.name ?: state.player.station?.name,
        stations = alarmStations,
        onChange = onAlarm
    )
}
