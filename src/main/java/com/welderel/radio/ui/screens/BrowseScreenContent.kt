/*
 * Builds the scrollable browse screen as one lazy column: header, search bar, optional recent
 * searches, tag, country and language filters, a results heading, then exactly one of a loading
 * indicator, an error, an empty message or the station rows, and finally paging and filter-reset
 * buttons. All data comes from the UiState and BrowserState snapshots given to the constructor,
 * and every user action is passed out through the callback parameters. The column is emitted by
 * calling the instance inside a BoxScope.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Country
import com.welderel.radio.data.Language
import com.welderel.radio.data.Station
import com.welderel.radio.ui.BrowserState
import com.welderel.radio.ui.LayoutMetrics
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.components.StationRow

internal class BrowseScreenContent(
    private val layout: LayoutMetrics,
    private val textState: MutableState<String>,
    private val focusManager: FocusManager,
    private val onQuery: (String) -> Unit,
    private val onRememberQuery: (String) -> Unit,
    private val state: UiState,
    private val browser: BrowserState,
    private val onTag: (String) -> Unit,
    private val onCountry: (Country?) -> Unit,
    private val languageOptions: List<Language>,
    private val onLanguage: (String) -> Unit,
    private val playingId: Int?,
    private val onPlay: (Station, List<Station>) -> Unit,
    private val onFavorite: (Station) -> Unit,
    private val onLongPress: (Station) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onClearFilters: () -> Unit
) {

    @Composable
    operator fun BoxScope.invoke() = LazyColumn(
        contentPadding = PaddingValues(layout.gutter, 12.dp, layout.gutter, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
            item { Header() }
            item { SearchFieldItem(focusManager, onQuery, textState, onRememberQuery) }
            // Recent searches appear only when history exists and both the typed text and the
            // active query are blank, so they vanish as soon as the user types.
            if (state.recentQueries.isNotEmpty() && textState.value.isBlank() && browser.query.isBlank()) {
                item { recentQueries(state, textState, onQuery, onRememberQuery) }
            }
            item { tagFilter(browser, onTag) }
            if (state.countries.isNotEmpty()) item { countryFilter(state, browser, onCountry) }
            if (languageOptions.isNotEmpty()) item { LanguageFilterRow(languageOptions, browser, onLanguage)(this) }
            item { BrowseResultsHeader(browser)(this) }
            // Loading takes precedence over an error, and an error over the empty message; before
            // any search has started, an empty list falls through to the else branch and shows no
            // rows.
            if (browser.loading) {
                item { Loading() }
            } else if (browser.error != null) {
                item { SearchFailedItem(browser, onQuery, textState)(this) }
            } else if (browser.stations.isEmpty() && browser.started) {
                item { EmptyResultsItem(textState, onQuery)(this) }
            } else {
                // Keys must be unique within the column, so two stations with the same id in the
                // list would make LazyColumn throw.
                items(browser.stations, key = { "browse-${it.id}" }) { station ->
                    StationRow(
                        station = station,
                        isCurrent = playingId == station.id,
                        playing = state.player.playing,
                        onPlay = remember(onPlay, station, browser) { { onPlay(station, browser.stations) } },
                        onFavorite = remember(onFavorite, station) { { onFavorite(station) } },
                        onLongPress = remember(onLongPress, station) { { onLongPress(station) } }
                    )
                }
            }
            // For example, page 1 of 3 with 20 stations shows the loading footer; page 3 of 3, or
            // only 5 stations, hides it.
            if (!browser.loading && browser.page < browser.pages && browser.stations.size >= 8) {
                item { LoadMoreItem(browser, onLoadMore) }
            }
            // A text query alone does not count as a filter here.
            if (browser.country != null || browser.tag.isNotBlank() || browser.language.isNotBlank()) {
                item { clearFiltersButton(onClearFilters) }
            }
        }
}

/** Title of the Search tab. */
@Composable
internal fun Header() {
    Text("Search", style = MaterialTheme.typography.headlineMedium)
}

/** Chips of the remembered searches; a tap puts the query into the field and runs it again. */
@Composable
private fun recentQueries(
    state: UiState,
    textState: MutableState<String>,
    onQuery: (String) -> Unit,
    onRememberQuery: (String) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(state.recentQueries) { q ->
            SuggestionChip(
                onClick = {
                    textState.value = q
                    onQuery(q)
                    onRememberQuery(q)
                },
                label = { Text(q) },
            )
        }
    }
}

/** Country chips; the chip of the active country is selected, and tapping it again drops the country. */
@Composable
private fun countryFilter(state: UiState, browser: BrowserState, onCountry: (Country?) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(state.countries, key = { it.code }) { country ->
            FilterChip(
                selected = browser.country?.code == country.code,
                onClick = { onCountry(if (browser.country?.code == country.code) null else country) },
                label = { Text(country.name) },
            )
        }
    }
}

@Composable
private fun Loading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun clearFiltersButton(onClearFilters: () -> Unit) {
    TextButton(onClick = onClearFilters) { Text("Clear filters") }
}
