/*
 * Renders the popular stations as a horizontally scrolling row of fixed-width tiles inside a lazy
 * grid item. Tapping a tile passes both that station and the whole popular list to onPlay, while a
 * long press reports only the station.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welderel.radio.data.Station
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.StationTile

@Composable
internal fun LazyGridItemScope.PopularRow(
    state: UiState,
    playingId: Int?,
    onPlay: (Station, List<Station>) -> Unit,
    onLongPress: (Station) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        val popular = state.popular
        items(
            count = popular.size,
            key = { index -> "popular-${popular[index].id}" },
        ) { index ->
            val station = popular[index]

            Box(modifier = Modifier.width(124.dp), contentAlignment = Alignment.TopStart) {
                // Only the tile whose id equals playingId is current, and a null playingId marks
                // none, while isPlaying is the same player-wide flag for every tile.
                StationTile(
                    station = station,
                    isCurrent = playingId == station.id,
                    isPlaying = state.player.playing,
                    onClick = remember(onPlay, station, state) {
                        { onPlay(station, state.popular) }
                    },
                    onLongPress = remember(onLongPress, station) {
                        { onLongPress(station) }
                    },
                )
            }
        }
    }
}
