/*
 * Renders the featured station as a grid item, revealed through AppearIn with argument 3. On a
 * television profile it shows a "Featured" title over a StationRow with play, favorite and
 * long-press actions. On other devices it shows a FeaturedCard, which has no favorite action. Both
 * branches play the station with the state's discover list as the queue.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.ui.AppearIn
import com.welderel.radio.ui.DeviceProfile
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.FeaturedCard
import com.welderel.radio.ui.components.SectionTitle
import com.welderel.radio.ui.components.StationRow

internal class FeaturedItem(
    private val device: DeviceProfile,
    private val featured: Station,
    private val state: UiState,
    private val playingId: Int?,
    private val onPlay: (Station, List<Station>) -> Unit,
    private val onLongPress: (Station) -> Unit,
    private val onFavorite: (Station) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.invoke() {
        AppearIn(3) {
            if (device.isTelevision) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SectionTitle("Featured")
                    Spacer(Modifier.height(6.dp))
                    // This only compares ids. The playing flag is passed to the row separately, so
                    // a matching row can still show as not playing.
                    val selected = playingId == featured.id
                    val playing = state.player.playing
                    // The keys are onPlay, featured and state, so the lambda is rebuilt when any
                    // of them changes. State must be a key because the lambda reads
                    // state.discover.
                    val onPlayClick = remember(onPlay, featured, state) {
                        { onPlay(featured, state.discover) }
                    }
                    val onFavoriteClick = remember(onFavorite, featured) {
                        { onFavorite(featured) }
                    }
                    val onLongPressClick = remember(onLongPress, featured) {
                        { onLongPress(featured) }
                    }
                    StationRow(
                        station = featured,
                        isCurrent = selected,
                        playing = playing,
                        onPlay = onPlayClick,
                        onFavorite = onFavoriteClick,
                        onLongPress = onLongPressClick,
                    )
                }
            } else {
                FeaturedCard(
                    station = featured,
                    selected = state.player.playing && playingId == featured.id,
                    onClick = remember(onPlay, featured, state) { { onPlay(featured, state.discover) } },
                    onPlay = remember(onPlay, featured, state) { { onPlay(featured, state.discover) } },
                    onLongPress = remember(onLongPress, featured) { { onLongPress(featured) } },
                )
            }
        }
    }
}
