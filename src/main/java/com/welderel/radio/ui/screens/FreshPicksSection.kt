/*
 * Draws the "Fresh picks" heading with a Shuffle action that calls onRefresh. While
 * discoverLoading is true, both the label and the callback are null, so no action is passed.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.SectionTitle

@Composable
internal fun LazyGridItemScope.FreshPicksSection(
    state: UiState,
    onRefresh: () -> Unit,
) {
    SectionTitle(
        title = "Fresh picks",
        actionLabel = if (state.discoverLoading) null else "Shuffle",
        onAction = if (state.discoverLoading) null else onRefresh,
    )
}
