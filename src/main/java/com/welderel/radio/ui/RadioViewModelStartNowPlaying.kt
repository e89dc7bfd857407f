/*
 * Polls the stream metadata every 30 seconds until cancelled. Each non-blank title goes to
 * NowPlaying and, only while this station is still playing, into the player state with a
 * newest-first history.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.IcyMetadata
import com.welderel.radio.data.NowPlaying
import com.welderel.radio.data.Station
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun RadioViewModel.startNowPlaying(station: Station) {
    while (true) {
        val now = IcyMetadata.fetch(station.streamUrl)
        if (!now.isNullOrBlank()) {
            NowPlaying.set(now)
            _state.update { state ->
                if (state.player.station?.id != station.id) {
                    state
                } else {
                    // A repeated latest title leaves the history as it is. A new title is put
                    // first and the list is cut to 10, so an eleventh drops the oldest.
                    val history = if (state.player.history.firstOrNull() == now) {
                        state.player.history
                    } else {
                        (listOf(now) + state.player.history).take(10)
                    }
                    state.copy(
                        player = state.player.copy(
                            nowPlaying = now,
                            history = history
                        )
                    )
                }
            }
        }
        delay(30_000L)
    }
}
