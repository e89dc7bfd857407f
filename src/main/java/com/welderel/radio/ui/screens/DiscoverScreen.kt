/*
 * Builds the Discover feed from one UiState snapshot. DiscoverScreen lays everything out in a
 * single LazyVerticalGrid: the header, search pill, hero, recent and popular strips each take a
 * full-width row, and the leftover discover stations fill single cells. The screen only reads
 * state. Every tap, refresh or long press leaves through the callback lambdas, so navigation and
 * playback stay with the caller. BrandBar and SearchEntry are the header pieces, each wired to one
 * callback through tapScale.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.data.User
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.rememberDeviceProfile
import com.welderel.radio.ui.rememberLayout
import com.welderel.radio.ui.ScreenFrame
import com.welderel.radio.ui.tapScale
import com.welderel.radio.ui.components.LogoMark
import com.welderel.radio.ui.components.SectionTitle

/**
 * Phone Discover — a single-grid feed of flat surface cards under the brand bar.
 * The first station of [UiState.discover] is the featured hero; the rest fill the grid.
 */
@Composable
fun DiscoverScreen(
    state: UiState,
    onRefresh: () -> Unit,
    onPlay: (Station, List<Station>) -> Unit,
    onFavorite: (Station) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenAccount: () -> Unit,
    onLongPress: (Station) -> Unit = {},
) {
    // Supplies contentMax for the frame, plus the gutter and column count the grid below uses.
    val layout = rememberLayout()
    // Device class, passed to the featured card and the footer.
    val deviceProfile = rememberDeviceProfile()
    // Null when nothing is loaded in the player; cards compare station ids against it to mark the
    // one now playing.
    val playingId = state.player.station?.id
    // Null when discover is empty; it is computed even while loading but read only once loading
    // has finished.
    val featured = state.discover.firstOrNull()

    ScreenFrame(layout.contentMax) {
        // The whole screen is a single [LazyVerticalGrid] with a fixed
        // [GridCells.Fixed] column count; full-width sections span every column.
        //
        // [contentPadding] insets the grid inside the [ScreenFrame] content box, so the
        // gutter is a margin on both sides.
        val gutter = layout.gutter
        LazyVerticalGrid(
            columns = GridCells.Fixed(layout.columns),
            contentPadding = PaddingValues(
                start = gutter, top = 12.dp, end = gutter, bottom = 28.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            // Constant gap between columns.
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Header ────────────────────────────────────────────────────────
            item(span = { GridItemSpan(maxLineSpan) }) {
                AppearingBrandBar(state, onOpenAccount)
            }

            // Being its own grid item, this spacer sits between two 16dp spacedBy gaps, so the
            // brand bar and search pill end up 16 + 4 + 16 = 36dp apart.
            item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(4.dp)) }

            // ── Search entry → standalone station search ──────────────────────
            item(span = { GridItemSpan(maxLineSpan) }) { with(SearchItem(onOpenSearch)) { invoke() } }

            // ── Featured — the first discover station as hero; skeleton while loading.
            if (state.discoverLoading) {
                // The skeleton takes precedence over any stations already in discover, so a
                // refresh hides the previous hero until loading ends.
                item(span = { GridItemSpan(maxLineSpan) }) { FeedSkeleton() }
            } else if (featured != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The hero shows whenever featured exists, even alongside the error card
                    // below, since the error check only governs the cells further down.
                    with(FeaturedItem(deviceProfile, featured, state, playingId, onPlay, onLongPress, onFavorite)) { invoke() }
                }
            }

            // ── Recent ────────────────────────────────────────────────────────
            if (state.recent.isNotEmpty()) {
                // Header and row are separate full-span items and appear or vanish together
                // depending only on whether recent has entries.
                item(span = { GridItemSpan(maxLineSpan) }) { with(RecentlyPlayedTitle(onOpenHistory)) { invoke() } }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    with(RecentStationsRow(state, playingId, onPlay, onLongPress)) { invoke() }
                }
            }

            // ── Popular ───────────────────────────────────────────────────────
            if (state.popular.isNotEmpty()) {
                // Follows the same rule as Recent: both items are skipped when popular is empty.
                item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Popular") }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    PopularRow(state, playingId, onPlay, onLongPress)
                }
            }

            // ── Station list heading ──────────────────────────────────────────
            item(span = { GridItemSpan(maxLineSpan) }) { FreshPicksSection(state, onRefresh) }

            // Loading placeholders, the error card, the empty state, or the remaining
            // stations one per cell.
            if (state.discoverLoading) {
                // Each placeholder takes one cell, so with two columns the four skeletons form two
                // rows.
                items(4) { FeedCardSkeleton() }
            } else when {
                // Error is checked before emptiness, so a set discoverError replaces the station
                // cells even when discover still holds stations.
                state.discoverError != null -> item(span = { GridItemSpan(maxLineSpan) }) {
                    DiscoverErrorSection(state, onRefresh)
                }
                // Here featured is null as well, so neither a hero nor any cells are drawn, only
                // the empty state.
                state.discover.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyDiscoverSection(onRefresh)
                }
                else -> {
                    // Drops the station already shown as the hero: five stations give four cells,
                    // and a single station gives none.
                    val remaining = state.discover.drop(1)
                    // Ids key the cells so scroll position and item state follow a station across
                    // refreshes; the grid requires these keys to be unique within the list.
                    items(remaining.size, key = { remaining[it].id }) { i ->
                        DiscoverScreenStationItem(remaining, playingId, state, { s, st -> onPlay(s, st.discover) }, onLongPress).Item(this, i)
                    }
                }
            }

            // ── Footer ────────────────────────────────────────────────────────
            item(span = { GridItemSpan(maxLineSpan) }) { with(DeviceHintItem(deviceProfile)) { invoke() } }
        }
    }
}

/** Brand mark and title, with the account button (user initial or a person icon). */
@Composable
internal fun BrandBar(user: User?, onOpenAccount: () -> Unit) {
    // Brand mark on the left, title column in the middle, account button on the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LogoMark(24.dp, MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // Weight gives the title column all leftover width, which pushes the account button to the
        // far edge.
        Column(Modifier.weight(1f)) {
            Text(
                "WeldeRel",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "LIVE RADIO \u00b7 WORLDWIDE",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Clipping comes first, so whatever the later modifiers draw stays inside the 40dp circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .flatCard(CircleShape)
                .tapScale(0.92f, onClick = onOpenAccount),
            contentAlignment = Alignment.Center,
        ) {
            // A signed-out state shows a generic person icon; with a user, their initial takes its
            // place in the primary color.
            if (user == null) {
                Icon(
                    Icons.Rounded.Person,
                    contentDescription = "Account",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            } else {
                Text(
                    user.initial,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/** Pill-shaped tap target that opens station search. */
@Composable
internal fun SearchEntry(onOpenSearch: () -> Unit) {
    // Padding comes last in the chain, so it sits inside the card surface and the tap area, and
    // the whole pill responds to a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flatCard(CircleShape)
            .tapScale(onClick = onOpenSearch)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description; the hint text beside it carries
        // the meaning.
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(10.dp))
        // Weight plus a single ellipsized line keeps the hint from wrapping or pushing past the
        // pill on narrow screens.
        Text(
            "Search stations, genres, countries",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
