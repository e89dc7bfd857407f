/*
 * Click handler for a popular station that passes the station and the popular list, which is read
 * from the state each time the handler runs.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState

private class PopularPlayAction(
  private val onPlay: (Station, List<Station>) -> Unit,
  private val station: Station,
  private val state: UiState,
) : () -> Unit {
  override fun invoke() {
    onPlay(station, state.popular)
  }
}
