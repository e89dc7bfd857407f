/*
 * Shows a centred progress spinner as the list footer and starts pagination from composition. The
 * effect is keyed on browser.page, so it runs when the footer enters composition and again each
 * time the page changes while the footer stays visible. Recomposing with the same page does not
 * repeat the request.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.BrowserState

@Composable
internal fun LazyItemScope.LoadMoreItem(
    browser: BrowserState,
    onLoadMore: () -> Unit
) {
    // Requests the next page once this footer is shown for the current page.
    LaunchedEffect(browser.page) {
        onLoadMore()
    }
    Box(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The spinner is fixed at 22 dp with a 2 dp stroke. With 12 dp of padding above and below,
        // the footer is 46 dp tall.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 2.dp
        )
    }
}
