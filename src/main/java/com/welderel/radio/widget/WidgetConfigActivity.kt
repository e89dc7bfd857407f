/*
 * Shows a full-screen station chooser for a widget: a header with a Cancel action, a search field,
 * and a list of stations filtered live by the search text. The query is held in saveable state,
 * and every recomposition recomputes the filtered list from the stations passed in. Tapping a row
 * hands that station to onPick, and the caller decides what picking means. The row whose id equals
 * selectedId is drawn in the primary colour with a check mark, and an empty result shows a message
 * that separates "no stations at all" from "no search hits".
 */
package com.welderel.radio.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.tapScale
import com.welderel.radio.ui.components.StationArtwork

/** Lets the user pick which radio station a widget shows. */
@Composable
internal fun WidgetPicker(
    stations: List<Station>,
    selectedId: Int?,
    onPick: (Station) -> Unit,
    onCancel: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // rememberSaveable keeps the query across configuration changes such as rotation; it starts
    // empty, so the full list shows first.
    var query by rememberSaveable { mutableStateOf("") }
    // Match the search text against name, country and tags, ignoring case.
    val filtered = if (query.isBlank()) stations else stations.filter {
        // A blank query, including one of only spaces, skips filtering entirely. A non-blank query
        // is matched as typed, spaces included, so " jazz" matches only text that contains that
        // leading space.
        it.name.contains(query, ignoreCase = true) ||
            it.country.contains(query, ignoreCase = true) ||
            it.tags.contains(query, ignoreCase = true)
    }

    // The background is applied before the system-bar paddings, so the colour also fills behind
    // the status and navigation bars while the content stays clear of them.
    Column(
        Modifier
            .fillMaxSize()
            .background(scheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 10.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Giving the title column weight 1 lets it take all leftover width, which keeps the
            // Cancel button pinned to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "Choose a station",
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    "This widget shows the station and plays it.",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Cancel only calls onCancel; nothing here changes the query or the selection.
            TextButton(onClick = onCancel) { Text("Cancel") }
        }

        // Each keystroke writes into query, which triggers recomposition and a fresh filtering
        // pass.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            placeholder = { Text("Search stations") },
            leadingIcon = {
                Icon(Icons.Rounded.Search, contentDescription = null, tint = scheme.onSurfaceVariant)
            },
            singleLine = true,
            shape = CircleShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = scheme.surfaceVariant,
                unfocusedContainerColor = scheme.surfaceVariant,
                focusedBorderColor = scheme.primary,
                unfocusedBorderColor = scheme.outline,
            ),
        )

        // The check is on the filtered list. stations.isEmpty() then picks the message: for
        // example, with no stations the user is told to open the app first, and with ten stations
        // and no match they see the no-match text.
        if (filtered.isEmpty()) {
            Text(
                if (stations.isEmpty()) "Open the app once so a few stations are saved, then add the widget again."
                else "No station matches that search.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Weight 1 makes the list fill the space between the search field and the bottom
            // spacer and scroll within it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying items by id keeps each row's identity stable as filtering adds and
                // removes rows. Station ids must be unique in the list, because LazyColumn rejects
                // duplicate keys.
                items(filtered, key = { it.id }) { station ->
                    val selected = station.id == selectedId
                    // The tap modifier comes before padding, so the whole padded card responds to
                    // taps. When selectedId is null, no row counts as selected.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .flatCard(RoundedCornerShape(10.dp))
                            .tapScale(0.98f) { onPick(station) }
                            .padding(9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StationArtwork(station, 44.dp, 7.dp)
                        Spacer(Modifier.width(11.dp))
                        // The weighted text column ellipsizes long names and meta text instead of
                        // pushing the check icon out of the row.
                        Column(Modifier.weight(1f)) {
                            Text(
                                station.name,
                                color = if (selected) scheme.primary else scheme.onSurface,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                station.meta,
                                color = scheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The check icon appears only on the selected row. Its content description
                        // lets screen readers announce the selection.
                        if (selected) {
                            Icon(
                                Icons.Rounded.Check,
                                contentDescription = "Selected",
                                modifier = Modifier.size(20.dp),
                                tint = scheme.primary
                            )
                        }
                    }
                }
            }
        }
        // The spacer leaves a small gap above the navigation-bar padding at the bottom.
        Spacer(Modifier.height(8.dp))
    }
}

/** Configuration for the regular widget instance. */
class WidgetConfigActivity : WidgetConfigBase("regular")
