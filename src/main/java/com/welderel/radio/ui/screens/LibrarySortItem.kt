/*
 * Shows two sort chips side by side that read and write one shared SortMode state, so tapping a
 * chip changes the sort and the highlighted chip follows the state.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.LibrarySortItem(sort: MutableState<SortMode>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tapping the active chip clears the sort again
        SortChip(
            label = "A–Z",
            selected = sort.value == SortMode.AZ,
            onClick = {
                sort.value = if (sort.value == SortMode.AZ) SortMode.NONE else SortMode.AZ
            }
        )
        // Tapping Country while A–Z is active sets COUNTRY directly, and both chips read the same
        // single value, so at most one is ever selected.
        SortChip(
            label = "Country",
            selected = sort.value == SortMode.COUNTRY,
            onClick = {
                sort.value = if (sort.value == SortMode.COUNTRY) SortMode.NONE else SortMode.COUNTRY
            }
        )
    }
}
