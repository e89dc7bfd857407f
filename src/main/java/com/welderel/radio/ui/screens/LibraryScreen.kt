/*
 * Shows a library screen with two tabs: saved favorites and recently played stations. All data
 * comes from the UiState snapshot the caller passes in. The caller owns the tab through tab and
 * onTab. The search query and sort order are kept in local saveable state and shape only the Saved
 * list; the Recent list appears exactly as given. LibraryScreenContent picks a single content branch, so
 * sign-in, loading and error states take priority over the lists. Clearing the library goes
 * through a confirmation dialog before onClear runs.
 * On Saved, confirming instead unlikes every saved station through onFavorite.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.welderel.radio.R
import com.welderel.radio.data.Station
import com.welderel.radio.ui.ScreenFrame
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.MessageBlock
import com.welderel.radio.ui.rememberLayout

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
    val layout = rememberLayout()
    // Null when nothing is playing; LibraryScreenContent gets it so it can mark the playing entry.
    val currentId = state.player.station?.id
    val saved = state.library.favorites
    val base = if (tab == LibraryTab.Saved) saved else state.recent

    val queryState = rememberSaveable { mutableStateOf("") }
    val query by queryState
    val sortState = rememberSaveable { mutableStateOf(SortMode.NONE) }
    val sort by sortState
    // This uses plain remember, unlike query and sort, so an open confirmation dialog is not
    // restored after a configuration change.
    val askClearState = remember { mutableStateOf(false) }
    var askClear by askClearState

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

    ScreenFrame(layout.contentMax) {
        // Tapping a station passes the list as shown as the play queue, not just the tapped entry.
        LibraryScreenContent(
            layout, state, tab, onTab, saved, queryState, sortState, browsable,
            onSignIn, onRefresh, currentId, onPlay, onStationAction, askClearState,
        )
    }

    // The dialog sits outside ScreenFrame and is driven only by askClear. Confirming closes it and
    // then unlikes every saved station (Saved) or calls onClear (Recent). Dismissing or tapping
    // outside only closes it.
    if (askClear) {
        AlertDialog(
            onDismissRequest = { askClear = false },
            confirmButton = {
                if (tab == LibraryTab.Saved) {
                    UnlikeAllAction({ saved.forEach(onFavorite) }, askClearState)
                } else {
                    TextButton(
                        onClick = { askClear = false; onClear() },
                    ) { Text(stringResource(R.string.library_clear_confirm)) }
                }
            },
            dismissButton = {
                TextButton(onClick = { askClear = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(if (tab == LibraryTab.Saved) "Unlike All" else stringResource(R.string.library_clear)) },
            text = {
                Text(if (tab == LibraryTab.Saved) "Remove every station from your saved stations?"
                else stringResource(R.string.library_clear_body))
            },
        )
    }
}

/** Sign-in prompt shown on the Saved tab while signed out. */
@Composable
internal fun SignInGate(onSignIn: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) {
        MessageBlock(
            icon = Icons.Filled.Person,
            title = stringResource(R.string.library_signin_title),
            body = stringResource(R.string.library_signin_body),
            actionLabel = stringResource(R.string.library_signin_button),
            onAction = onSignIn,
        )
    }
}

/** The saved list failed to load; retry is routed to onRetry. */
@Composable
internal fun ErrorMessage(text: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) {
        MessageBlock(
            icon = Icons.Rounded.CloudOff,
            title = stringResource(R.string.library_title),
            body = text,
            actionLabel = "Try again",
            onAction = onRetry,
        )
    }
}

/** Search field over the saved stations; the trailing count is the unfiltered total. */
@Composable
internal fun LibrarySearchBar(query: MutableState<String>, totalCount: Int, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        singleLine = true,
        label = { Text(stringResource(R.string.library_search_hint)) },
        leadingIcon = {
            Icon(Icons.Outlined.Search, contentDescription = null)
        },
        trailingIcon = {
            if (query.value.isNotEmpty()) {
                // Resetting the query to empty makes browsable fall back to the full
                // saved list on the next recomposition.
                IconButton(onClick = { query.value = "" }) {
                    Icon(Icons.Outlined.Clear, contentDescription = null)
                }
            } else Text("$totalCount")
        },
        modifier = modifier,
    )
}

/**
 * Wraps FilterChip with a circle shape and theme colors: filled primary when selected,
 * surfaceVariant otherwise. The border color swaps the same way, and the border is always drawn in
 * its enabled style.
 */
@Composable
internal fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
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
