/*
 * Holds the station list, the current playing id and the UI state so a lazy grid can draw each
 * station tile by index through Item.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.StationTile

// Renders the station tile for one grid cell of the discover screen.
class DiscoverScreenStationItem(
    private val items: List<Station>,
    private val playingId: Int?,
    private val state: UiState,
    private val onPlay: (Station, UiState) -> Unit,
    private val onLongPress: (Station) -> Unit,
) {
    @Composable
    fun Item(scope: LazyGridItemScope, i: Int) {
        val station = items[i]
        // A tile is selected only when playingId is non-null and equals the station id, while
        // isPlaying passes the same player flag to every tile.
        StationTile(
            station = station,
            isCurrent = playingId != null && station.id == playingId,
            isPlaying = state.player.playing,
            onClick = { onPlay(station, state) },
            onLongPress = { onLongPress(station) },
        )
    }
}
