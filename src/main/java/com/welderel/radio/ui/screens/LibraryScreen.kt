/*
 * Shows a library screen with two tabs: saved favorites and recently played stations. All data
 * comes from the UiState snapshot the caller passes in. The caller owns the tab through tab and
 * onTab. The search query and sort order are kept in local saveable state and shape only the Saved
 * list; the Recent list appears exactly as given. A when chain picks a single content branch, so
 * sign-in, loading and error states take priority over the lists. Clearing the library goes
 * through a confirmation dialog before onClear runs.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welderel.radio.R
import com.welderel.radio.data.Station
import com.welderel.radio.ui.AuthState
import com.welderel.radio.ui.EmptyState
import com.welderel.radio.ui.ErrorState
import com.welderel.radio.ui.LoadingState
import com.welderel.radio.ui.ScreenFrame
import com.welderel.radio.ui.SectionHeader
import com.welderel.radio.ui.StationList
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.rememberLayout

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LibraryScreen(
    state: UiState,
    tab: LibraryTab,
    onTab: (LibraryTab) -> Unit,
    onSignIn: () -> Unit,
    onPlay: (Station, List<Station>) -> Unit,
    onFavorite: (Station) -> Unit,
    onRefresh: () -> Unit,
    onClear: () -> Unit = {},
    onStationAction: (Station) -> Unit = {},
) {
    val m = rememberLayout()
    // Null when nothing is playing; StationList gets it so it can mark the playing entry.
    val currentId = state.player.station?.id
    val saved = state.library.favorites
    val base = if (tab == LibraryTab.Saved) saved else state.recent

    var query by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(SortMode.NONE) }
    // This uses plain remember, unlike query and sort, so an open confirmation dialog is not
    // restored after a configuration change.
    var askClear by remember { mutableStateOf(false) }

    // Only the Saved tab is filtered and sorted. The query is trimmed and matched
    // case-insensitively against name, country or tags, so " jazz " finds "Jazz FM". A blank or
    // all-space query keeps every favorite.
    val browsable = if (tab == LibraryTab.Saved) {
        val filtered = if (query.trim().isBlank()) base else base.filter {
            it.name.contains(query.trim(), true) || it.country.contains(query.trim(), true) ||
                it.tags.contains(query.trim(), true)
        }
        // NONE keeps the order the favorites arrived in. AZ compares lowercased names, so "bbc"
        // and "BBC" rank equal. COUNTRY sorts by country and then by name, so (Malaysia, Alpha)
        // comes before (Malaysia, Zeta), which comes before (Singapore, Alpha).
        when (sort) {
            SortMode.AZ -> filtered.sortedBy { it.name.lowercase() }
            SortMode.COUNTRY -> filtered.sortedWith(compareBy({ it.country.lowercase() }, { it.name.lowercase() }))
            SortMode.NONE -> filtered
        }
    } else base

    ScreenFrame(max = m.contentMax) {
        SectionHeader(title = stringResource(R.string.library_title))
        Spacer(Modifier.height(10.dp))

        // The chips only report a tap through onTab. The highlight follows the tab parameter, so
        // the screen switches only once the caller passes the new tab back.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = tab == LibraryTab.Saved,
                onClick = { onTab(LibraryTab.Saved) },
                label = { Text(stringResource(R.string.library_tab_saved)) },
            )
            FilterChip(
                selected = tab == LibraryTab.Recent,
                onClick = { onTab(LibraryTab.Recent) },
                label = { Text(stringResource(R.string.library_tab_recent)) },
            )
        }
        Spacer(Modifier.height(12.dp))

        // Branches are tested from top to bottom. A signed-out user on Saved therefore sees the
        // sign-in prompt even while loading or after an error. The Recent tab never reaches the
        // sign-in or error branches.
        when {
            state.auth != AuthState.SIGNED_IN && tab == LibraryTab.Saved ->
                EmptyState(
                    icon = Icons.Filled.Person,
                    title = stringResource(R.string.library_signin_title),
                    body = stringResource(R.string.library_signin_body),
                    actionLabel = stringResource(R.string.library_signin_button),
                    onAction = onSignIn,
                )

            // The loader replaces the content only while there is nothing to show. Once entries
            // exist, they stay on screen during a refresh.
            state.libraryLoading && browsable.isEmpty() ->
                LoadingState(stringResource(R.string.loading))

            // Errors are shown only on the Saved tab. Retry is routed to onRefresh.
            state.library.error != null && tab == LibraryTab.Saved ->
                ErrorState(
                    title = stringResource(R.string.library_title),
                    onRetry = onRefresh,
                )

            // Tapping a recent station passes the whole recent list as the play queue, not just
            // the tapped entry.
            tab == LibraryTab.Recent ->
                StationList(
                    entries = browsable,
                    currentId = currentId,
                    onPlay = { s -> onPlay(s, state.recent) },
                    onAction = onStationAction,
                    emptyTitle = stringResource(R.string.empty_recent_title),
                    emptyBody = stringResource(R.string.empty_recent_body),
                )

            else -> {
                // Saved tab: search + sort toolbar, then the local library.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.library_search_hint)) },
                    leadingIcon = {
                        Icon(Icons.Outlined.Search, contentDescription = null)
                    },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            // Resetting the query to empty makes browsable fall back to the full
                            // saved list on the next recomposition.
                            IconButton(onClick = { query = "" }) {
                                Icon(Icons.Outlined.Clear, contentDescription = null)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))

                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The "recent" label maps to NONE, which keeps the incoming order of
                    // favorites.
                    SortChip(stringResource(R.string.library_sort_recent), sort == SortMode.NONE) {
                        sort = SortMode.NONE
                    }
                    SortChip(stringResource(R.string.library_sort_az), sort == SortMode.AZ) {
                        sort = SortMode.AZ
                    }
                    SortChip(stringResource(R.string.library_sort_country), sort == SortMode.COUNTRY) {
                        sort = SortMode.COUNTRY
                    }
                    Spacer(Modifier.weight(1f, fill = false))
                    // Enabled state depends on the unfiltered saved list, so the button still
                    // works when a search hides every entry. It only opens the dialog and never
                    // clears anything directly.
                    TextButton(onClick = { askClear = true }, enabled = saved.isNotEmpty()) {
                        Text(stringResource(R.string.library_clear))
                    }
                }
                Spacer(Modifier.height(6.dp))

                // Playback gets the full, unsorted saved list as its queue, not the filtered and
                // sorted browsable list shown here.
                StationList(
                    entries = browsable,
                    currentId = currentId,
                    onPlay = { s -> onPlay(s, saved) },
                    onAction = onStationAction,
                    emptyTitle = stringResource(R.string.empty_saved_title),
                    emptyBody = stringResource(R.string.empty_saved_body),
                )
            }
        }
    }

    // The dialog sits outside ScreenFrame and is driven only by askClear. Confirming closes it and
    // then calls onClear. Dismissing or tapping outside only closes it.
    if (askClear) {
        AlertDialog(
            onDismissRequest = { askClear = false },
            confirmButton = {
                TextButton(
                    onClick = { askClear = false; onClear() },
                ) { Text(stringResource(R.string.library_clear_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { askClear = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.library_clear)) },
            text = { Text(stringResource(R.string.library_clear_body)) },
        )
    }
}

/**
 * Wraps FilterChip with a circle shape and theme colors: filled primary when selected,
 * surfaceVariant otherwise. The border color swaps the same way, and the border is always drawn in
 * its enabled style.
 */
@Composable
private fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = MaterialTheme.colorScheme.outline,
            selectedBorderColor = MaterialTheme.colorScheme.primary,
        ),
    )
}
