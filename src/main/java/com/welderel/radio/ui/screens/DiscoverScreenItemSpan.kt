/*
 * Adapts an item-based span function into the index-based span lambda a lazy grid expects, reading
 * items at each index, so indices must stay within items.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span computed for the item at that index.
class DiscoverScreenItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        return span(scope, items[i])
    }
}
