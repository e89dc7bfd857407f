/*
 * Binds one station to the favorite callback as a reusable no-argument click handler.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station

internal class FavoriteClick(
    private val onFavorite: (Station) -> Unit,
    private val station: Station
) : () -> Unit {
    override fun invoke() {
        onFavorite(station)
    }
}
