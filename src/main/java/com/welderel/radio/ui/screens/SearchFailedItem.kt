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
import com.welderel.radio.ui.components.MessageBlock

internal class SearchFailedItem(
    private val browser: com.welderel.radio.ui.BrowserState,
    private val onQuery: (String) -> kotlin.Unit,
    private val textState: androidx.compose.runtime.MutableState<String>,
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
