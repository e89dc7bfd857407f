/*
 * Builds a scrollable informational screen with a fixed header row (back button and title) above a
 * scrolling column of marketing copy, stat tiles, feature lists, numbered steps and a
 * call-to-action card. The caller owns all state: it passes a live station count and a loading
 * flag, which only affect the first stat tile, plus two callbacks that are invoked only from the
 * back button and the start button. The private helpers build the repeated blocks. Section emits
 * loose spacers and text straight into whatever layout calls it, so it relies on being called
 * inside a Column.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.components.ButtonPill
import com.welderel.radio.ui.components.LogoMark
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.focusRing
import java.text.NumberFormat
import java.util.Locale

/**
 * Stateless screen: recomposes whenever the caller changes liveStationCount or loading. Navigation
 * is left entirely to onBack and onStartListening.
 */
@Composable
fun AboutScreen(
    liveStationCount: Int?,
    loading: Boolean,
    onStartListening: () -> Unit,
    onBack: () -> Unit,
) {
    // The header Row sits outside the scrolling Column, so the back button stays pinned while the
    // rest of the content scrolls beneath it.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The modifier and CircleShape go through focusRing, so the focus indicator is drawn
            // with the same circular shape as the icon button.
            IconButton(onClick = onBack, modifier = Modifier.focusRing(CircleShape)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                "About",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // verticalScroll comes before padding in the chain, so the padding is part of the scrolled
        // content. The 30dp bottom padding lets the last line scroll clear of the screen edge
        // instead of being clipped by the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 30.dp),
        ) {
            LogoMark(30.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                "About WeldeRel Radio",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(4.dp))
            // Only "borders." carries a span colour (primary). The leading words fall back to the
            // onSurface colour given to the Text below.
            val headline = buildAnnotatedString {
                append("Radio without ")
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append("borders.") }
            }
            Text(
                headline,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Live stations from every corner of the world — free, on any device, and no account needed to start listening.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(20.dp))
            // The loading case is checked first, so "…" is shown even if a count is already known.
            // With loading=false and a count of 12345, the result is "12,345": Locale.US grouping
            // is fixed and does not follow the device locale. With no count and no loading, the
            // label "Thousands" is shown instead of a number.
            val stationsValue = when {
                loading -> "…"
                liveStationCount != null -> NumberFormat.getIntegerInstance(Locale.US).format(liveStationCount)
                else -> "Thousands"
            }
            // Each tile gets weight 1f, so the three tiles split the Row's width equally after the
            // two 10dp gaps. Top alignment keeps their edges level even if their heights differ.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight is only available inside RowScope, so it is built here and handed to
                // StatTile through its modifier parameter.
                StatTile(stationsValue, "Live stations", Modifier.weight(1f))
                StatTile("200+", "Countries", Modifier.weight(1f))
                StatTile("Free", "No subscription", Modifier.weight(1f))
            }

            // No spacer is needed before each Section call, because Section adds its own 24dp
            // above the heading and 10dp below it.
            Section("What you get")
            Feature(
                "Worldwide, live",
                "Thousands of stations from every continent, streaming around the clock.",
            )
            Feature(
                "Favorites that follow you",
                "Save a station once and find it on any device, any time.",
            )
            Feature(
                "Made for listening",
                "A persistent player, sleep timer and lock-screen controls.",
            )
            Feature(
                "No paywall",
                "No subscription and no account required to start listening.",
            )

            Section("How it works")
            Step("1", "Find", "Search by station, genre or country — or start with a quick pick.")
            Step("2", "Play", "Press play. The player keeps running while you browse.")
            Step("3", "Keep", "Tap the heart to save it, or share the station link.")

            Section("Why we built it")
            Text(
                "Radio should be simple: press play and hear the world. WeldeRel brings local stations and global broadcasters into one clean player.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "No algorithm decides what you hear, and there is no sign-up wall — just a catalogue you can search, save and share.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Section("What we value")
            Feature("Open access", "Listening should not need a subscription.")
            Feature("Local voices", "Small stations matter as much as big ones.")
            Feature("Quiet design", "The interface stays out of the way of the audio.")

            // The call-to-action card uses the same 12dp rounded flatCard shape as the stat tiles.
            // Padding is applied after flatCard, so the 18dp inset falls inside the card's
            // surface.
            Spacer(Modifier.height(22.dp))
            Column(
                Modifier.fillMaxWidth().flatCard(RoundedCornerShape(12.dp))
                    .padding(18.dp),
            ) {
                Text(
                    "Ready to hear the world?",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Pick a station and press play — it takes one tap.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                // This is the only place that calls onStartListening. What "start listening" opens
                // is decided by the caller.
                ButtonPill(title = "Start listening", onClick = onStartListening)
            }

            Spacer(Modifier.height(22.dp))
            // The divider separates the footer text from the content above it and uses the theme's
            // outline colour.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(14.dp))
            Text(
                "Built and maintained by Lumen Works.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "© 2026 WeldeRel Radio · All rights reserved",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The caller's modifier is passed into flatCard before any padding is added, so a weight set by
 * the parent applies to the whole tile. The inner padding then insets both lines from the card
 * edge. Both texts are capped at one line, so a value too wide for a third of the row is cut at
 * the tile edge rather than wrapping.
 */
@Composable
private fun StatTile(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.flatCard(RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
    }
}

/**
 * There is no container here: the top spacer, the heading text and the bottom spacer are emitted
 * straight into the caller's Column as siblings. The title is uppercased with Kotlin's
 * locale-invariant uppercase(), so "What you get" becomes "WHAT YOU GET" on every device.
 */
@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(24.dp))
    Text(
        title.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(10.dp))
}

/**
 * The 12dp bottom padding is the only gap between consecutive Feature blocks and between the last
 * one and the next Section's spacer.
 */
@Composable
private fun Feature(title: String, body: String) {
    Column(Modifier.padding(bottom = 12.dp)) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The number badge is a 26dp circle with the text centred inside it. number is a plain String, so
 * the caller supplies the exact label. Top alignment keeps the badge level with the verb line when
 * the description wraps onto several lines.
 */
@Composable
private fun Step(number: String, verb: String, description: String) {
    Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(26.dp).flatCard(CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                verb,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
