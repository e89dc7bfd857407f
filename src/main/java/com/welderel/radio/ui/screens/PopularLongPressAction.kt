/*
 * Long-press handler that hands its captured station to the long-press callback.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station

private class PopularLongPressAction(
  private val onLongPress: (Station) -> Unit,
  private val station: Station,
) : () -> Unit {
  override fun invoke() {
    onLongPress(station)
  }
}
