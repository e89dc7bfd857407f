/*
 * Renders the station browse screen: a genre grid while idle with no query, and otherwise a list
 * with a search header, mode chips, suggestion chips, and either category tiles or station
 * results. Text typed in the shared search field is kept locally and sent to onQuery after a
 * pause. Changes to state.browser.query are copied back into the field, so the field and the query
 * stay in step. Picking a category goes through load, which switches to SEARCH, stores the title
 * used as heading and then fires the matching callback. SEARCH shows BrowseScreenContent: the
 * search field, recent searches, filters, results and paging.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Country
import com.welderel.radio.data.Station
import com.welderel.radio.ui.BrowserState
import com.welderel.radio.ui.ScreenFrame
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.focusRing
import com.welderel.radio.ui.rememberLayout
import com.welderel.radio.ui.staggerSpec
import com.welderel.radio.ui.tapScale
import kotlinx.coroutines.delay

/** Genre tags (slug to display name) offered on the browse screen. */
private val GENRES = listOf(
    "classical" to "Classical", "country" to "Country", "electronic" to "Electronic",
    "folk" to "Folk", "hip-hop" to "Hip-Hop", "jazz" to "Jazz",
    "latin" to "Latin", "news" to "News", "oldies" to "Oldies",
    "pop" to "Pop", "reggae" to "Reggae", "religious" to "Religious",
    "rock" to "Rock", "sports" to "Sports", "talk" to "Talk", "world" to "World"
)

/**
 * GENRES, COUNTRIES and LANGUAGES choose which category tiles fill the list, while SEARCH shows
 * browser.stations. The same values serve as a suggestion chip's kind, which decides which
 * callback the chip fires.
 */
private enum class Mode { GENRES, COUNTRIES, LANGUAGES, SEARCH }

/**
 * All data comes in through state, and every action goes out through the callbacks. The defaulted
 * callbacks do nothing unless a caller supplies them.
 */
@Composable
fun BrowseScreen(
    state: UiState,
    onQuery: (String) -> Unit,
    onRememberQuery: (String) -> Unit,
    onTag: (String) -> Unit,
    onCountry: (Country?) -> Unit,
    onSelectLanguage: (String) -> Unit = {},
    onClear: () -> Unit = {},
    onLoadMore: () -> Unit,
    onPlay: (Station, List<Station>) -> Unit,
    onFavorite: (Station) -> Unit,
    onLongPress: (Station) -> Unit = {}
) {
    val browser = state.browser
    // Null when nothing is playing, so no result tile is marked as playing.
    val currentId = state.player.station?.id
    // Used only by the keyboard Search action to drop focus from the field.
    val focus = LocalFocusManager.current
    // Malay is listed before the other languages.
    val languages = state.languages.sortedWith(compareByDescending { it.name.equals("malay", ignoreCase = true) })

    // Supplies contentMax for the frame and isWide for the grid's column choice.
    val layout = rememberLayout()

    // Saveable, so typed text survives activity recreation. It is seeded from the current query so
    // a returning user sees their last search.
    val textState = rememberSaveable { mutableStateOf(browser.query) }
    var text by textState

    // Pulls outside query changes into the field. Once text equals browser.query, the debounce
    // effect below sends nothing, so a synced value is never echoed back through onQuery.
    LaunchedEffect(browser.query) { if (browser.query != text) text = browser.query }
    // Debounce live search so a query is only sent once typing pauses.
    LaunchedEffect(text) {
        // Each keystroke changes the effect key, which cancels the pending delay. For example,
        // typing "jaz" then "jazz" within 450 ms sends only "jazz".
        if (text != browser.query) {
            delay(450)
            onQuery(text)
        }
    }

    ScreenFrame(layout.contentMax) {
        // Current browse mode and the title of the last loaded category.
        var mode by remember {
            // Unlike text, mode and activeQuery use plain remember and are not restored after
            // recreation. In that case mode starts in SEARCH only if a query is already present.
            mutableStateOf(if (browser.query.isNotBlank()) Mode.SEARCH else Mode.GENRES)
        }
        // Title stored by load, used as the SEARCH heading whenever the field is blank.
        var activeQuery by remember { mutableStateOf(browser.query) }
        val listState = rememberLazyListState()
        val gridState = rememberLazyGridState()

        // Order matters: mode and title are set first, and only then does the
        // category callback fire. Every tile and chip selection goes through here.
        fun load(newMode: Mode, title: String, block: () -> Unit) {
            mode = newMode; activeQuery = title
            block()
        }

        // Reused by both the list and grid search headers so typing/editing debounces identically everywhere.
        val searchField: @Composable () -> Unit = {
            OutlinedTextField(
                value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Browse and search stations") },
                leadingIcon = {
                    Icon(
                        Icons.Default.Search, contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.focusRing(CircleShape).clickable { onQuery(text); if (text.isNotBlank()) { onRememberQuery(text); mode = Mode.SEARCH } }
                    )
                },
                trailingIcon = {
                    if (text.isNotEmpty()) IconButton(onClick = { text = ""; onQuery("") }, modifier = Modifier.focusRing(CircleShape)) {
                        // Clearing sends an empty query at once instead of waiting for the
                        // debounce.
                        Icon(Icons.Default.Clear, contentDescription = "Clear")
                    }
                },
                singleLine = true,
                shape = CircleShape,
                // The keyboard's action key is Search, so it fires onSearch below.
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        focus.clearFocus()
                        onQuery(text)
                        if (text.isNotBlank()) {
                            // Only non-blank queries are remembered and switch to SEARCH. A blank
                            // submit still sends onQuery with the blank text. The leading search
                            // icon runs the same steps but does not clear focus.
                            onRememberQuery(text)
                            mode = Mode.SEARCH
                        }
                    }
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    unfocusedContainerColor = Color.Transparent,
                    focusedContainerColor = Color.Transparent,
                    unfocusedBorderColor = MaterialTheme.colorScheme.primary,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedLeadingIconColor = MaterialTheme.colorScheme.primary,
                    focusedLeadingIconColor = MaterialTheme.colorScheme.primary
                )
            )
        }

        // The grid shows only while mode is GENRES and the query is blank. Typing here makes the
        // debounced query non-blank, which moves the screen to the list branch while mode is still
        // GENRES. That list then shows genre tiles under the "Genres" heading.
        if (mode == Mode.GENRES && browser.query.isBlank()) {
            // No Search button on the browse grid: search auto-runs from `text` via the debounce effect above.
            val columns = if (layout.isWide) GridCells.Adaptive(minSize = 180.dp) else GridCells.Fixed(2)
            // Tablets get as many columns as fit at 180dp minimum, and phones always get two.
            LazyVerticalGrid(
                columns = columns,
                state = gridState,
                contentPadding = PaddingValues(start = layout.gutter, end = layout.gutter, top = 8.dp, bottom = layout.gutter),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The header spans the full row so the labels and field are not squeezed into one
                // grid cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.animateItem()) {
                        MonoLabel("Browse", modifier = Modifier.padding(top = 8.dp, bottom = 10.dp))
                        searchField()
                        Spacer(Modifier.height(16.dp))
                        MonoLabel("Genres")
                    }
                }
                // Stable keys built from the slug let animateItem track each tile. A tap shows the
                // display name as the heading but sends the slug, for example "Hip-Hop" shown and
                // "hip-hop" passed to onTag.
                itemsIndexed(GENRES, key = { _, genre -> "genre:${genre.first}" }) { index, (slug, name) ->
                    CategoryTile(name, Modifier.animateItem(fadeInSpec = staggerSpec(index), fadeOutSpec = staggerSpec(index)), onClick = { load(Mode.SEARCH, name) { onTag(slug) } })
                }
            }
        } else if (mode == Mode.SEARCH) {
            // Search, filters and results; a long press opens the station menu and onClear resets
            // every filter.
            with(
                BrowseScreenContent(
                    layout, textState, focus, onQuery, onRememberQuery, state, browser, onTag, onCountry,
                    languages, onSelectLanguage, currentId, onPlay, onFavorite, onLongPress, onLoadMore, onClear,
                ),
            ) { invoke() }
        } else {
        // List branch, used for COUNTRIES and LANGUAGES, and for GENRES while a query is
        // present.
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = layout.gutter, end = layout.gutter, top = 8.dp, bottom = layout.gutter),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.animateItem()) {
                    Header()
                    // Same search field as the Genres grid so both search affordances align exactly.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        searchField()
                    }
                    // These chips only set mode. They call neither load nor any callback, so
                    // activeQuery and the results are left as they were.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ToggleChip(Icons.Default.Public, "Countries", mode == Mode.COUNTRIES) { mode = Mode.COUNTRIES }
                        ToggleChip(Icons.Default.Language, "Languages", mode == Mode.LANGUAGES) { mode = Mode.LANGUAGES }
                    }

                    // Suggestions are derived from the mode, the live text and the browser state.
                    // The row appears only when at least one suggestion exists, and it scrolls
                    // sideways.
                    val chips = suggestionChips(mode, text, browser)
                    if (chips.isNotEmpty()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Setting text first restarts the debounce. If browser.query still
                            // differs from chip.query after 450 ms, onQuery(chip.query) is sent as
                            // well.
                            chips.forEach { chip ->
                                AssistChip(
                                    onClick = {
                                        text = chip.query
                                        when (chip.kind) {
                                            // Genre chips go through onTag and are not remembered.
                                            // Country chips and other chips go through onQuery and
                                            // are also remembered. Language chips go through
                                            // onSelectLanguage only.
                                            Mode.GENRES -> {
                                                mode = Mode.SEARCH
                                                load(Mode.SEARCH, chip.label) { onTag(chip.query) }
                                            }
                                            Mode.COUNTRIES -> {
                                                mode = Mode.SEARCH
                                                load(Mode.SEARCH, chip.label) { onQuery(chip.query) }
                                                onRememberQuery(chip.query)
                                            }
                                            Mode.LANGUAGES -> {
                                                mode = Mode.SEARCH
                                                load(Mode.SEARCH, chip.label) { onSelectLanguage(chip.query) }
                                            }
                                            else -> {
                                                mode = Mode.SEARCH
                                                load(Mode.SEARCH, chip.label) { onQuery(chip.query) }
                                                onRememberQuery(chip.query)
                                            }
                                        }
                                    },
                                    modifier = Modifier.focusRing(CircleShape),
                                    label = { Text(chip.label) },
                                    colors = AssistChipDefaults.assistChipColors(
                                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                                        labelColor = MaterialTheme.colorScheme.primary
                                    ),
                                    border = null,
                                    shape = CircleShape
                                )
                            }
                        }
                    }

                    // Section heading for the current mode.
                    MonoLabel(
                        when (mode) {
                            Mode.GENRES -> "Genres"
                            Mode.COUNTRIES -> "Countries"
                            Mode.LANGUAGES -> "Languages"
                            // Prefers the live text, then the stored title, then "Results". For
                            // example, tapping the Jazz tile with an empty field gives the heading
                            // "Jazz".
                            Mode.SEARCH -> text.ifBlank { activeQuery.ifBlank { "Results" } }
                        },
                        modifier = Modifier.padding(top = if (mode == Mode.GENRES) 6.dp else 4.dp)
                    )
                }
            }

            // This list version has no keys, unlike the grid version, so items are tracked by
            // position.
            if (mode == Mode.GENRES) {
                itemsIndexed(GENRES) { index, (slug, name) ->
                    CategoryTile(name, Modifier.animateItem(fadeInSpec = staggerSpec(index), fadeOutSpec = staggerSpec(index)), onClick = { load(Mode.SEARCH, name) { onTag(slug) } })
                }
            } else if (mode == Mode.COUNTRIES) {
                // The heading shows the country's name, while the whole Country object goes to
                // onCountry.
                itemsIndexed(state.countries) { index, country ->
                    CategoryTile(country.name, Modifier.animateItem(fadeInSpec = staggerSpec(index), fadeOutSpec = staggerSpec(index)), onClick = { load(Mode.SEARCH, country.name) { onCountry(country) } })
                }
            } else if (mode == Mode.LANGUAGES) {
                // Uses the reordered list, so Malay comes first. Only the language name is passed
                // on.
                itemsIndexed(languages) { index, language ->
                    CategoryTile(language.name, Modifier.animateItem(fadeInSpec = staggerSpec(index), fadeOutSpec = staggerSpec(index)), onClick = { load(Mode.SEARCH, language.name) { onSelectLanguage(language.name) } })
                }
            }
        }
        }
    }
}

/** Small monospaced section label. */
@Composable
private fun MonoLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge.copy(fontFamily = FontFamily.Monospace),
    )
}

/** A flat tile naming one genre, country or language; a tap picks it. */
@Composable
private fun CategoryTile(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .flatCard(RoundedCornerShape(12.dp))
            .tapScale(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** Chip that switches the list to one browse mode. */
@Composable
private fun ToggleChip(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
        modifier = Modifier.focusRing(CircleShape),
    )
}

/** One suggestion chip: its kind picks the callback, query is sent and label is shown. */
private class Suggestion(val kind: Mode, val query: String, val label: String)

/** Genres whose name contains the live text, leaving out the tag already applied. */
private fun suggestionChips(mode: Mode, text: String, browser: BrowserState): List<Suggestion> =
    if (text.isBlank() || mode == Mode.SEARCH) emptyList()
    else GENRES.filter { (slug, name) -> name.contains(text.trim(), ignoreCase = true) && slug != browser.tag }
        .map { (slug, name) -> Suggestion(Mode.GENRES, slug, name) }

/** Genre (tag) chips; the chip of the active tag is selected, and tapping it again drops the tag. */
@Composable
internal fun tagFilter(browser: BrowserState, onTag: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(GENRES, key = { it.first }) { (slug, name) ->
            FilterChip(
                selected = browser.tag == slug,
                onClick = { onTag(if (browser.tag == slug) "" else slug) },
                label = { Text(name) },
            )
        }
    }
}
