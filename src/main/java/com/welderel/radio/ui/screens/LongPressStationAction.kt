/*
 * Binds one station to a long-press callback so it fits where a no-argument action is expected.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station

private class LongPressStationAction(
    private val onLongPress: (Station) -> Unit,
    private val station: Station,
) : () -> Unit {
    override fun invoke() {
        onLongPress(station)
    }
}
