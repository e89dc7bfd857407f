/*
 * Favorite stations with loading and error fields; defaults give an empty, idle state.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.Station

data class LibraryState(
    val favorites: List<Station> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
