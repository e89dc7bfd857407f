/*
 * Binds one station to the long-press callback so it serves as a no-argument handler.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station

internal class LongPressClick(
    private val onLongPress: (Station) -> Unit,
    private val station: Station
) : () -> Unit {
    override fun invoke() {
        onLongPress(station)
    }
}
