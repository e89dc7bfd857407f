/*
 * Shows the no-results message with a Reset action that clears the search.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welderel.radio.ui.components.MessageBlock

internal class EmptyResultsItem(
    private val textState: MutableState<String>,
    private val onQuery: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        MessageBlock(
            Icons.Rounded.SearchOff,
            "No stations found",
            "Try a different name, genre or country.",
            "Reset",
        ) {
            // Reset clears both the shared field text and the active query. Clearing only the
            // field would keep the old results, and clearing only the query would leave stale text
            // in the field.
            textState.value = ""
            onQuery("")
        }
    }
}
