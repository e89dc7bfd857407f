/*
 * Shows a fixed message block with a radio icon and a "Reload" action wired to onRefresh. Unlike
 * the error section it takes no state, so its text never changes.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.runtime.Composable

import com.welderel.radio.ui.components.MessageBlock

@Composable
internal fun LazyGridItemScope.EmptyDiscoverSection(
    onRefresh: () -> Unit,
) {
    MessageBlock(
        icon = Icons.Rounded.Radio,
        title = "Nothing on air yet",
        body = "Pull a fresh set of stations from around the world.",
        actionLabel = "Reload",
        onAction = onRefresh,
    )
}
