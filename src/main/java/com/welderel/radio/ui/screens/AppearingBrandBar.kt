/*
 * Wraps the brand bar, built from the state's user and the account callback, in AppearIn at index
 * 0.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.ui.AppearIn
import com.welderel.radio.ui.UiState

@Composable
internal fun LazyGridItemScope.AppearingBrandBar(
    state: UiState,
    onOpenAccount: () -> Unit,
) {
    AppearIn(index = 0) {
        BrandBar(user = state.user, onOpenAccount = onOpenAccount)
    }
}
