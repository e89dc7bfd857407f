/*
 * Defines the bottom sheets for a single station (action menu, problem report, details with
 * similar stations), the play queue and the track history. Each public sheet wraps its content in
 * AppSheet and passes its own onDismiss to that sheet and to a close button in the header. None of
 * them keeps state: every row just calls one of the lambdas the caller supplies. Whatever the
 * sheet shows (favorite status, loading of similar stations, the playing queue entry, collected
 * tracks) is read from parameters on each recomposition. The private helpers SheetTop, ActionRow
 * and InfoFigure keep the headers, menu rows and figure blocks consistent across sheets.
 */
package com.welderel.radio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationReport
import com.welderel.radio.ui.components.ArtworkFill
import com.welderel.radio.ui.components.RoundIconButton
import com.welderel.radio.ui.components.StationArtwork

/**
 * Header shared by QueueSheet and TrackHistorySheet: a small muted title over a larger subtitle,
 * with a close button on the right that calls onClose. closeDescription becomes the button's
 * accessibility label, so each caller passes a specific one ("Close queue", "Close track history")
 * instead of the generic default.
 */
@Composable
internal fun SheetTop(
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    closeDescription: String = "Close"
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the text column take all width the 34.dp close button leaves, so long
        // subtitles wrap or ellipsize instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(3.dp))
            // The subtitle can be a station name, so it gets at most two lines and then ends with
            // an ellipsis.
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        RoundIconButton(
            Icons.Rounded.Close,
            closeDescription,
            onClose,
            size = 34.dp,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * One tappable menu row in StationActionsSheet. It holds an icon and a label, and the whole row
 * width is the touch target. danger switches both icon and label to the theme's error color;
 * otherwise the icon is muted and the label uses the normal surface text color.
 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // Both icon and label colors come from danger, so a danger row is fully red rather than having
    // only a red icon.
    val tint = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier
            .fillMaxWidth()
            .tapScale(0.99f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is null because the label next to the icon already names the
        // action for screen readers.
        Icon(icon, null, tint = tint, modifier = Modifier.size(19.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Long-press or overflow menu for one station. A header shows artwork, name and meta with a close
 * button, and below it a card lists five actions, each wired straight to one callback. The sheet
 * does not close itself after an action, so any callback that should also dismiss must call
 * onDismiss or change the caller's state. The favorite row reads station.favorited only to pick
 * its icon and wording.
 */
@Composable
fun StationActionsSheet(
    station: Station,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onShare: () -> Unit,
    onReport: () -> Unit,
    onInfo: () -> Unit,
    onDismiss: () -> Unit
) {
    AppSheet(true, onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 20.dp)) {
            // The name and meta column has weight(1f) between the fixed 54.dp artwork and the
            // 34.dp close button, so single-line ellipsis cuts long names.
            Row(verticalAlignment = Alignment.CenterVertically) {
                StationArtwork(station, size = 54.dp, corner = 9.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        station.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        station.meta,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                RoundIconButton(
                    Icons.Rounded.Close,
                    "Close station menu",
                    onDismiss,
                    size = 34.dp,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(14.dp))
            // flatCard gets the same 12.dp rounded shape for the whole action group, so the five
            // rows look like one card with dividers.
            Column(Modifier.fillMaxWidth().flatCard(RoundedCornerShape(12.dp))) {
                ActionRow(Icons.Rounded.PlayArrow, "Play this station", onClick = onPlay)
                // The 46.dp start inset makes dividers begin about where labels start (14.dp row
                // padding + 19.dp icon + 12.dp spacer = 45.dp), leaving the icon column unbroken.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 46.dp),
                    color = MaterialTheme.colorScheme.outline
                )
                // The same onFavorite callback runs whether the station is saved or not. The
                // caller decides whether to add or remove, and the new icon and label appear once
                // a changed Station is passed in.
                ActionRow(
                    if (station.favorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    if (station.favorited) "Remove from favorites" else "Save to favorites",
                    onClick = onFavorite
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 46.dp),
                    color = MaterialTheme.colorScheme.outline
                )
                ActionRow(Icons.Rounded.Share, "Share station", onClick = onShare)
                HorizontalDivider(
                    modifier = Modifier.padding(start = 46.dp),
                    color = MaterialTheme.colorScheme.outline
                )
                ActionRow(Icons.Rounded.Info, "Station info and similar", onClick = onInfo)
                HorizontalDivider(
                    modifier = Modifier.padding(start = 46.dp),
                    color = MaterialTheme.colorScheme.outline
                )
                // The report action is the only danger row, so it sits last and is drawn in the
                // error color.
                ActionRow(Icons.Rounded.ReportProblem, "Report a problem", danger = true, onClick = onReport)
            }
        }
    }
}

@Composable
fun ReportStationSheet(
    station: Station,
    sending: Boolean,
    message: String?,
    result: String? = null,
    onReport: (StationReport) -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissal is ignored while a report is being sent.
    AppSheet(true, onDismiss = { if (!sending) onDismiss() }) {
        // The content receives the plain onDismiss, so its own close controls are not guarded by
        // the sending check above. sending, message and result are passed through for the content
        // to show progress and outcome.
        ReportStationSheetContent(station, sending, message, result, onReport, onDismiss)
    }
}

/**
 * Body of the report sheet: the station's name, one row per [StationReport] reason, and a send
 * button for the picked reason. While [sending] a progress ring replaces the button; [message]
 * (a failure) is shown above it in the error colour. Once [result] holds the site's answer, the
 * reasons give way to that text and a Done button.
 */
@Composable
private fun ReportStationSheetContent(
    station: Station,
    sending: Boolean,
    message: String?,
    result: String?,
    onReport: (StationReport) -> Unit,
    onDismiss: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    var picked by remember(station.id) { mutableStateOf<StationReport?>(null) }
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 20.dp)) {
        SheetTop("REPORT A PROBLEM", station.name, onDismiss, "Close report")
        Spacer(Modifier.height(12.dp))
        if (result != null) {
            Text(result, color = scheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(14.dp))
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Done") }
        } else {
            Column(Modifier.fillMaxWidth().flatCard(RoundedCornerShape(12.dp))) {
                StationReport.entries.forEach { reason ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .tapScale(0.99f, onClick = { picked = reason })
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = picked == reason, onClick = { picked = reason })
                        Text(reason.label, color = scheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (message != null) {
                Spacer(Modifier.height(10.dp))
                Text(message, color = scheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(14.dp))
            if (sending) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp, color = scheme.primary)
                }
            } else {
                Button(
                    onClick = { picked?.let(onReport) },
                    enabled = picked != null,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Send report") }
            }
        }
    }
}

/**
 * Detail sheet for one station. From top to bottom it shows the header, optional figures
 * (language, bitrate, votes), tags, a website link, a similar stations section driven by similar,
 * and a report link that is always shown. Playing a suggestion, opening the homepage and reporting
 * all go to the caller's callbacks. This sheet never fetches or filters anything itself.
 */
@Composable
fun StationInfoSheet(
    station: Station,
    similar: SimilarState,
    onPlaySimilar: (Station) -> Unit,
    onOpenHomepage: () -> Unit,
    onReport: () -> Unit,
    onDismiss: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    AppSheet(true, onDismiss = onDismiss) {
        // The whole body scrolls vertically because the similar list is not height-capped and can
        // push the report link below the screen.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ArtworkFill(station, Modifier.size(76.dp), corner = 10.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        station.name,
                        color = scheme.onSurface,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        station.meta,
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                RoundIconButton(
                    Icons.Rounded.Close,
                    "Close station info",
                    onDismiss,
                    size = 34.dp,
                    tint = scheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(14.dp))
            // Each figure is added only when the station has data for it. If all three are missing
            // the Row stays empty but still sits between the spacers.
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                // replaceFirstChar only capitalizes the first letter, for example "english"
                // becomes "English"; a value like "english,malay" keeps the rest as is.
                if (station.language.isNotBlank()) InfoFigure(
                    "Language",
                    station.language.replaceFirstChar { it.uppercase() }
                )
                // A bitrate of 0 or below is treated as unknown and hidden. 128 is shown as
                // "128kbps" with no space.
                if (station.bitrate > 0) InfoFigure("Bitrate", "${station.bitrate}kbps")
                // Zero votes hides the figure, so a new station shows no "0".
                if (station.votes > 0) InfoFigure("Votes", station.votes.toString())
            }
            if (station.tags.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                // Comma-separated tags are trimmed and empty entries dropped before joining, for
                // example "jazz, ,blues " becomes "jazz · blues". A tags string of only commas
                // passes isNotBlank but renders empty text.
                Text(
                    station.tags.split(',').map { it.trim() }.filter { it.isNotBlank() }.joinToString(" · "),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The link row only calls onOpenHomepage with no argument; the caller must resolve
            // station.homepage itself.
            if (station.homepage.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .tapScale(0.98f, onClick = onOpenHomepage)
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.OpenInNew,
                        null,
                        tint = scheme.primary,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Station website",
                        color = scheme.primary,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = scheme.outline)
            Spacer(Modifier.height(12.dp))
            Text(
                "SIMILAR STATIONS",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(8.dp))
            // The branches are checked in order, so loading wins over a stale error or list, and
            // an error wins over whatever stations are still held.
            when {
                similar.loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = scheme.primary
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Finding similar stations…",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The error text is shown exactly as held in SimilarState, in the error color,
                // with no retry control.
                similar.error != null -> Text(
                    similar.error,
                    color = scheme.error,
                    style = MaterialTheme.typography.bodySmall
                )

                // Reached only when not loading and no error, so it means the lookup finished and
                // found nothing.
                similar.stations.isEmpty() -> Text(
                    "No similar stations yet.",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                else -> similar.stations.forEach { suggestion ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .tapScale(0.98f, onClick = { onPlaySimilar(suggestion) })
                            .padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StationArtwork(suggestion, size = 40.dp, corner = 7.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                suggestion.name,
                                color = scheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                suggestion.meta,
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Unlike the other icons here, this one has a content description naming
                        // the suggestion, because the row itself has no text saying what a tap
                        // does.
                        Icon(
                            Icons.Rounded.PlayArrow,
                            "Play ${suggestion.name}",
                            tint = scheme.primary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The report link sits after the similar section and is shown whatever similar holds,
            // so a report is always reachable from the info sheet.
            Row(
                Modifier
                    .fillMaxWidth()
                    .tapScale(0.98f, onClick = onReport)
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Rounded.ReportProblem,
                    null,
                    tint = scheme.error,
                    modifier = Modifier.size(17.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Report a problem",
                    color = scheme.error,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/**
 * Small stat block used by StationInfoSheet: the value in a larger emphasized style above a muted
 * label, so figures read as number first, caption second.
 */
@Composable
private fun InfoFigure(label: String, value: String) {
    Column {
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Lists the current queue in order and marks the entry whose id equals playingId. Tapping any row
 * passes that Station to onSelect, and the sheet stays open unless the caller dismisses it.
 */
@Composable
fun QueueSheet(
    queue: List<Station>,
    playingId: Int?,
    onSelect: (Station) -> Unit,
    onDismiss: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    AppSheet(true, onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 20.dp)) {
            // The subtitle count is queue.size, so it counts every entry, duplicates included.
            SheetTop("UP NEXT", "${queue.size} stations in this set", onDismiss, "Close queue")
            Spacer(Modifier.height(10.dp))
            // heightIn caps the list at 420.dp; longer queues scroll inside it while the header
            // stays fixed.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // active compares ids, so a null playingId marks no row, and if the queue holds
                // the same id twice, both rows are marked.
                queue.forEach { station ->
                    val active = station.id == playingId
                    // clip comes before tapScale and padding in the chain, so whatever those draw
                    // for the row is clipped to the 9.dp rounded shape.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(9.dp))
                            .tapScale(0.98f, onClick = { onSelect(station) })
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StationArtwork(station, size = 42.dp, corner = 7.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                station.name,
                                color = if (active) scheme.primary else scheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                station.meta,
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The active row gets both a primary colored name and this trailing label,
                        // so the mark does not rely on color alone.
                        if (active) Text(
                            "PLAYING",
                            color = scheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the track titles passed in for one station as a numbered list, or a hint when the list is
 * empty, followed by a fixed footer note. The order of tracks is taken as given: the first entry
 * is numbered 1 and highlighted.
 */
@Composable
fun TrackHistorySheet(stationName: String, tracks: List<String>, onDismiss: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    AppSheet(true, onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 24.dp)) {
            SheetTop("THIS HOUR", stationName, onDismiss, "Close track history")
            Spacer(Modifier.height(12.dp))
            // The empty case shows a hint instead of an empty scroll area, so the sheet never
            // looks broken before any titles arrive.
            if (tracks.isEmpty()) {
                Text(
                    "No track titles yet. They appear here as the stream announces them.",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Same 420.dp cap as the queue, with 10.dp between entries; long histories scroll
                // under the fixed header.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Numbers start at 1 (index + 1) inside a 22.dp circle badge. Three-digit
                    // numbers may crowd that size.
                    tracks.forEachIndexed { index, track ->
                        Row(verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .background(scheme.surfaceVariant),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    (index + 1).toString(),
                                    color = scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            // Only index 0 gets the larger titleMedium style and full-contrast
                            // color, so the first entry stands out; a single-track list shows just
                            // that emphasized row.
                            Text(
                                track,
                                color = if (index == 0) scheme.onSurface else scheme.onSurfaceVariant,
                                style = if (index == 0) {
                                    MaterialTheme.typography.titleMedium
                                } else {
                                    MaterialTheme.typography.bodyMedium
                                }
                            )
                        }
                    }
                }
            }
            // The footer is shown in both the empty and the filled state.
            Spacer(Modifier.height(14.dp))
            Text(
                "Collected while you listen. It resets when you switch stations.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
