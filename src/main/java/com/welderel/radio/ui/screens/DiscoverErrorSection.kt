/*
 * Shows a message block whose body is the discoverError text from state, with a "Try again" action
 * wired to onRefresh. The icon and title are fixed, so only the body varies with state.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.runtime.Composable

import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.MessageBlock

@Composable
internal fun LazyGridItemScope.DiscoverErrorSection(
    state: UiState,
    onRefresh: () -> Unit,
) {
    MessageBlock(
        icon = Icons.Rounded.CloudOff,
        title = "Stations are out of reach",
        body = state.discoverError,
        actionLabel = "Try again",
        onAction = onRefresh,
    )
}
