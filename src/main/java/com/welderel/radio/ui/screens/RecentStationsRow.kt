/*
 * Shows the recent stations as one horizontal row inside a single lazy grid item, with one
 * fixed-width tile per station. A tap passes the station and the whole recent list, and a long
 * press passes the station alone.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.StationTile

internal class RecentStationsRow(
  private val state: UiState,
  private val playingId: Int?,
  private val onPlay: (Station, List<Station>) -> Unit,
  private val onLongPress: (Station) -> Unit,
) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // Each tile is keyed by its station id, so a tile keeps its state when the list reorders,
      // and duplicate ids would break the row's unique-key rule.
      items(state.recent, key = { "recent-${it.id}" }) { station ->
        Box(Modifier.width(124.dp), contentAlignment = Alignment.TopStart) {
          // The second argument is true only for the tile whose id equals playingId, so a null
          // playingId marks no tile.
          StationTile(
            station,
            station.id == playingId,
            state.player.playing,
            { onPlay(station, state.recent) },
            { onLongPress(station) },
          )
        }
      }
    }
  }
}
