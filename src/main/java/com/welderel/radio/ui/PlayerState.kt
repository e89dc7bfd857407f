/*
 * Holds one immutable snapshot of playback; the defaults mean no station, stopped, no error and
 * empty history.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.Station

data class PlayerState(
    val station: Station? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val error: String? = null,
    val nowPlaying: String? = null,
    val history: List<String> = emptyList(),
)
