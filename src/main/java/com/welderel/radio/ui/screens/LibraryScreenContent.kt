/*
 * Lays out the library screen as a single lazy grid: full-width header rows come first, then one
 * body chosen by tab, sign-in, loading, error and list state. The caller owns every piece of
 * state. The query, sort and showClear values are MutableState objects that this code writes
 * directly. Tab changes only go back through onTab. The favorites list decides whether the search
 * and sort rows appear and supplies the total count, while stations is what the body and the clear
 * button depend on.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.ui.LayoutMetrics
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.AppColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LibraryScreenContent(
    layout: LayoutMetrics,
    state: UiState,
    tab: LibraryTab,
    onTab: (LibraryTab) -> Unit,
    favorites: List<Station>,
    query: MutableState<String>,
    sort: MutableState<SortMode>,
    stations: List<Station>,
    onSignIn: () -> Unit,
    onRefresh: () -> Unit,
    playingId: Int?,
    onPlay: (Station, List<Station>) -> Unit,
    onLongPress: (Station) -> Unit,
    showClear: MutableState<Boolean>,
) {
    // Column count and side gutters come from layout, so the same grid adapts to wider screens by
    // adding columns.
    LazyVerticalGrid(
        columns = GridCells.Fixed(layout.columns),
        contentPadding = PaddingValues(start = layout.gutter, top = 12.dp, end = layout.gutter, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A span of maxLineSpan makes this row take every column, for example all 3 slots when
        // layout.columns is 3, so headers never share a row with tiles.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text("Library", style = MaterialTheme.typography.headlineMedium)
        }
        // Tabs: Saved = favorites, Recent = last-played history.
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The ordinal of the selected tab has to line up with the order values() yields. Both
            // follow the enum's declaration order, so reordering LibraryTab moves both together.
            SecondaryTabRow(selectedTabIndex = tab.ordinal) {
                LibraryTab.values().forEach { t ->
                    Tab(
                        selected = tab == t,
                        onClick = { onTab(t) },
                        text = { Text(t.name, fontWeight = if (tab == t) FontWeight.SemiBold else FontWeight.Normal) },
                    )
                }
            }
        }
        // Saved tab search + sort, shown when signed in with saved stations.
        if (tab == LibraryTab.Saved && state.user != null && favorites.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The total shown is favorites.size, the unfiltered count, whatever the current
                // query.
                LibrarySearchBar(query = query, totalCount = favorites.size, modifier = Modifier.fillMaxWidth())
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Picking an option writes straight into the caller's sort state, so the list
                // order changes on the next recomposition.
                LibrarySortItem(sort)
            }
        }
        // Clear-history button; opens the confirmation dialog.
        if (stations.isNotEmpty()) {
            // The button's visibility depends only on stations being non-empty, not on the tab or
            // sign-in. It sets showClear and nothing more.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                    TextButton(
                        onClick = { showClear.value = true },
                        content = {
                            Text(when (tab) {
                                // The when has no else branch, so adding a LibraryTab entry will
                                // not compile until it gets a label here.
                                LibraryTab.Saved -> "Unlike All"
                                LibraryTab.Recent -> "Clear History"
                            })
                        })
                }
            }
        }

        // Branch order decides precedence. A signed-out Saved tab always shows the gate, even
        // while loading or after an error, and loading wins over an error.
        if (tab == LibraryTab.Saved && state.user == null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                SignInGate(onSignIn, modifier = Modifier.padding(top = 32.dp))
            }
        } else if (tab == LibraryTab.Saved && state.library.loading) {
            // Placeholder tiles while the saved list loads.
            items(4) { FeedCardSkeleton() }
        } else if (tab == LibraryTab.Saved && state.library.error != null && favorites.isEmpty()) {
            // The error replaces the list only when there are no favorites. With favorites
            // present, the error is ignored and later branches run.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ErrorMessage(text = state.library.error, onRetry = onRefresh, modifier = Modifier.padding(top = 32.dp))
            }
        } else if (stations.isEmpty() && tab == LibraryTab.Saved && query.value.isNotBlank()) {
            // This search-specific message needs a non-blank query. A query of only spaces falls
            // through to the generic empty message below.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "No saved stations found matching your search.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = AppColors.TextSecondary,
                    )
                }
            }
        } else if (stations.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only the Recent tab gets its own wording. The Saved tab, and any other tab,
                    // shows the saved-stations hint.
                    Text(
                        if (tab == LibraryTab.Recent) "No recently played stations yet"
                        else "Your saved stations will appear here",
                        style = MaterialTheme.typography.bodyLarge,
                        color = AppColors.TextSecondary,
                    )
                }
            }
        } else {
            // Keys are "lib-" plus the station id, so ids must be unique within stations, because
            // a lazy grid rejects duplicate keys. Each tile receives its index together with the
            // full stations list.
            items(
                count = stations.size,
                key = { "lib-${stations[it].id}" },
            ) { index ->
                LibraryScreenItemContent(
                    items = stations,
                    playingId = playingId,
                    state = state,
                    onPlay = onPlay,
                    stations = stations,
                    onLongPress = onLongPress,
                )(this, index)
            }
        }
    }
}
