/*
 * Lazy-list item that offers the three theme modes as a segmented row, marks the state's current
 * mode and reports each pick through onTheme.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.data.ThemeMode
import com.welderel.radio.ui.UiState

@Composable
internal fun LazyItemScope.ThemeItem(
    state: UiState,
    onTheme: (ThemeMode) -> Unit
) {
    // Each pair links a visible label to the mode sent on selection.
    SegmentRow(
        options = listOf("System" to ThemeMode.SYSTEM, "Light" to ThemeMode.LIGHT, "Dark" to ThemeMode.DARK),
        selected = state.themeMode,
        onSelect = onTheme
    )
}
