/*
 * The television's side navigation: one rail item per RadioTab, and below them a now-playing
 * button for the current station that asks the caller to open the player.
 */
package com.welderel.radio.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station

@Composable
fun TvNavRail(
    selected: RadioTab,
    onSelect: (RadioTab) -> Unit,
    currentStation: Station?,
    playing: Boolean,
    onNowPlaying: () -> Unit,
) {
    NavigationRail(Modifier.fillMaxHeight()) {
        RadioTab.entries.forEach { entry ->
            NavigationRailItem(
                selected = selected == entry,
                onClick = { onSelect(entry) },
                icon = { Icon(entry.icon, contentDescription = null) },
                label = { Text(entry.label) },
            )
        }
        // Shown only once a station is loaded; the icon tells playing from paused.
        if (currentStation != null) {
            Spacer(Modifier.height(24.dp))
            NavigationRailItem(
                selected = false,
                onClick = onNowPlaying,
                icon = {
                    Icon(
                        if (playing) Icons.Rounded.GraphicEq else Icons.Rounded.PlayArrow,
                        contentDescription = "Now playing",
                    )
                },
                label = { Text(currentStation.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}
