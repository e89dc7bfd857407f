/*
 * Lazy-list item that shows the mobile-data card, enabled from allowMobileData and toggled through
 * onMobileData.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.ui.UiState

@Composable
internal fun LazyItemScope.MobileDataItem(
    state: UiState,
    onMobileData: (Boolean) -> Unit
) {
    MobileDataCard(enabled = state.allowMobileData, onToggle = onMobileData)
}
