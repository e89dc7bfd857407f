/*
 * Lazy-list item that shows the listening card built from the UI state's stats only.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.ui.UiState

@Composable
internal fun LazyItemScope.ListeningCardItem(
    state: UiState
) {
    ListeningCard(stats = state.stats)
}
