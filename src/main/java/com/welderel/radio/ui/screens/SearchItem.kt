/*
 * Renders the search entry as a grid item, revealed through AppearIn with argument 2, and forwards
 * taps to the open-search callback.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.welderel.radio.ui.AppearIn

internal class SearchItem(
    private val onOpenSearch: () -> Unit,
) {
    @Composable
    fun LazyGridItemScope.invoke() {
        AppearIn(2) {
            SearchEntry(onOpenSearch)
        }
    }
}
