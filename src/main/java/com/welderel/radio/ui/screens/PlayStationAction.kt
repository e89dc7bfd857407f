/*
 * Adapts a play callback into a no-argument action that plays one station, reading the held
 * state's discover list when invoked.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState

private class PlayStationAction(
    private val onPlay: (Station, List<Station>) -> Unit,
    private val station: Station,
    private val state: UiState,
) : () -> Unit {
    override fun invoke() {
        onPlay(station, state.discover)
    }
}
