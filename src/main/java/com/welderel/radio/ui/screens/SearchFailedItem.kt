/*
 * Shows a search failure, using the browser state's error as the detail text and offering a "Try
 * again" action. The retry sends whatever the shared search field holds at that moment through the
 * query callback.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welderel.radio.ui.BrowserState
import com.welderel.radio.ui.components.MessageBlock

internal class SearchFailedItem(
    private val browser: BrowserState,
    private val onQuery: (String) -> Unit,
    private val textState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        MessageBlock(
            Icons.Rounded.SearchOff,
            "Search failed",
            browser.error,
            "Try again"
        ) {
            onQuery(textState.value)
        }
    }
}
