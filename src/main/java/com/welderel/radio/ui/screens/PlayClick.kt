/*
 * Binds one station to the play callback. Each call reads browser.stations afresh, so the list is
 * current at click time.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station
import com.welderel.radio.ui.BrowserState

internal class PlayClick(
    private val onPlay: (Station, List<Station>) -> Unit,
    private val station: Station,
    private val browser: BrowserState
) : () -> Unit {
    override fun invoke() {
        onPlay(station, browser.stations)
    }
}
