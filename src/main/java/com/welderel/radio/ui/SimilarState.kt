/*
 * Immutable list state tied to one station id, with loading flag and optional error.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.Station

data class SimilarState(
    val stationId: Int = 0,
    val stations: List<Station> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
