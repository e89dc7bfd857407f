/*
 * Renders the line above the browse results. It shows a one-line title describing the current
 * browse mode and, beside it, the bare result count when there is one. The title is chosen from
 * the browser state alone.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.BrowserState

internal class BrowseResultsHeader(
    private val browser: BrowserState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    browser.loading -> "Searching…"
                    browser.query.isNotBlank() -> "Results for “${browser.query}”"
                    browser.country != null -> "Stations in ${browser.country!!.name}"
                    browser.tag.isNotBlank() -> "${browser.tag} stations"
                    // Only the first character is uppercased, so "english" becomes "English
                    // stations".
                    browser.language.isNotBlank() -> "${browser.language.replaceFirstChar { it.uppercase() }} stations"
                    else -> "Popular right now"
                },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // A zero or negative total hides the count entirely.
            if (browser.total > 0) {
                Text(
                    text = "${browser.total}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
