/*
 * Renders the grid item at an index as a station tile, marked as playing when its id equals
 * playingId, with the player's playing flag taken from state.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.StationTile

class LibraryScreenItemContent(
    private val items: List<Any>,
    private val playingId: Int?,
    private val state: UiState,
    private val onPlay: (Station, List<Station>) -> Unit,
    private val stations: List<Station>,
    private val onLongPress: (Station) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a Station; any other element fails this cast.
        val station = items[index] as Station
        StationTile(
            station = station,
            isCurrent = station.id == playingId,
            isPlaying = state.player.playing,
            onClick = remember(onPlay, station, stations) { { onPlay(station, stations) } },
            onLongPress = remember(onLongPress, station) { { onLongPress(station) } }
        )
    }
}
