/*
 * Builds the player sheet's column content from the callbacks, layout plan and UI state passed in.
 * The content lambda draws the header first, then branches once on the plan's twoPane flag. The
 * two-pane and portrait players both get the same station, state, artwork size and callbacks.
 * Queue and track visibility live in caller-owned MutableState holders, and this class only ever
 * sets them to true.
 */
package com.welderel.radio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Station
import com.welderel.radio.ui.components.RoundIconButton
import com.welderel.radio.ui.components.StationArtwork
import com.welderel.radio.ui.screens.SleepTimerChips

/** Sheet content of the player: header, then the two-pane or the portrait player. */
internal class PlayerSheetContent(
    private val onDismiss: () -> Unit,
    private val onInfo: () -> Unit,
    private val plan: PlayerLayout,
    private val station: Station,
    private val state: UiState,
    private val onToggle: () -> Unit,
    private val onSkip: (Int) -> Unit,
    private val onFavorite: () -> Unit,
    private val onSleep: (Int?) -> Unit,
    private val onSimilar: () -> Unit,
    private val onReport: () -> Unit,
    private val onShare: () -> Unit,
    private val showQueue: MutableState<Boolean>,
    private val showTracks: MutableState<Boolean>,
    private val pickSleepAt: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so a sheet host can run it inside its own column.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            PlayerHeader(onDismiss, onInfo)
            if (plan.twoPane) {
                // remember keeps these lambda instances across recompositions, and each writes
                // through the shared holder.
                val onQueue: () -> Unit = remember { { showQueue.value = true } }
                val onTracks: () -> Unit = remember { { showTracks.value = true } }
                TwoPanePlayer(
                    station, state, plan.artwork, onToggle, onSkip, onFavorite, onSleep, onSimilar, onReport, onShare,
                    onQueue, onTracks, pickSleepAt
                )
            } else {
                // Remembered separately because remember is keyed by call position, so switching
                // branches creates fresh lambdas.
                val onQueue: () -> Unit = remember { { showQueue.value = true } }
                val onTracks: () -> Unit = remember { { showTracks.value = true } }
                PortraitPlayer(
                    station, state, plan.artwork, onToggle, onSkip, onFavorite, onSleep, onSimilar, onReport, onShare,
                    onQueue, onTracks, pickSleepAt
                )
            }
        }
    }
}

/** Top bar of the player sheet: a collapse button, the sheet's label and the station info button. */
@Composable
internal fun PlayerHeader(onDismiss: () -> Unit, onInfo: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundIconButton(
            Icons.Rounded.KeyboardArrowDown,
            "Close player",
            onDismiss,
            size = 40.dp,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "NOW PLAYING",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        RoundIconButton(
            Icons.Rounded.Info,
            "Station info",
            onInfo,
            size = 40.dp,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Landscape player: artwork on the left, everything else in a scrolling column on the right. */
@Composable
internal fun TwoPanePlayer(
    station: Station,
    state: UiState,
    artwork: Dp,
    onToggle: () -> Unit,
    onSkip: (Int) -> Unit,
    onFavorite: () -> Unit,
    onSleep: (Int?) -> Unit,
    onSimilar: () -> Unit,
    onReport: () -> Unit,
    onShare: () -> Unit,
    onQueue: () -> Unit,
    onTracks: () -> Unit,
    pickSleepAt: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StationArtwork(station, size = artwork, corner = 16.dp)
        Spacer(Modifier.width(24.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            PlayerTitles(station, state, TextAlign.Start)
            Spacer(Modifier.height(14.dp))
            PlayerControls(state, onToggle, onSkip)
            Spacer(Modifier.height(14.dp))
            PlayerActions(station, onFavorite, onSimilar, onReport, onShare, onQueue, onTracks)
            Spacer(Modifier.height(14.dp))
            SleepChips(state, onSleep, pickSleepAt)
        }
    }
}

/** Portrait player: one centred, scrolling column from artwork down to the sleep chips. */
@Composable
internal fun PortraitPlayer(
    station: Station,
    state: UiState,
    artwork: Dp,
    onToggle: () -> Unit,
    onSkip: (Int) -> Unit,
    onFavorite: () -> Unit,
    onSleep: (Int?) -> Unit,
    onSimilar: () -> Unit,
    onReport: () -> Unit,
    onShare: () -> Unit,
    onQueue: () -> Unit,
    onTracks: () -> Unit,
    pickSleepAt: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, end = 22.dp, top = 8.dp, bottom = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StationArtwork(station, size = artwork, corner = 16.dp)
        Spacer(Modifier.height(18.dp))
        PlayerTitles(station, state, TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        PlayerControls(state, onToggle, onSkip)
        Spacer(Modifier.height(16.dp))
        PlayerActions(station, onFavorite, onSimilar, onReport, onShare, onQueue, onTracks)
        Spacer(Modifier.height(16.dp))
        SleepChips(state, onSleep, pickSleepAt)
    }
}

/**
 * Name, meta and the live line. The live line shows, in order of precedence, the player's error,
 * the stream's current title, "Connecting…" while buffering, or nothing.
 */
@Composable
private fun PlayerTitles(station: Station, state: UiState, align: TextAlign) {
    val scheme = MaterialTheme.colorScheme
    val player = state.player
    Column(Modifier.fillMaxWidth()) {
        Text(
            station.name,
            color = scheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = align,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            station.meta,
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = align,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        val live = when {
            player.error != null -> player.error
            player.nowPlaying != null -> player.nowPlaying
            player.buffering -> "Connecting…"
            else -> null
        }
        if (live != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                live,
                color = if (player.error != null) scheme.error else scheme.primary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = align,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Skip back, play/pause (with a ring while buffering) and skip forward. */
@Composable
private fun PlayerControls(state: UiState, onToggle: () -> Unit, onSkip: (Int) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundIconButton(Icons.Rounded.SkipPrevious, "Previous station", { onSkip(-1) }, size = 48.dp)
        Box(contentAlignment = Alignment.Center) {
            RoundIconButton(
                if (state.player.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (state.player.playing) "Pause" else "Play",
                onToggle,
                modifier = Modifier.background(scheme.primary, CircleShape),
                size = 64.dp,
                tint = scheme.onPrimary,
            )
            if (state.player.buffering) {
                CircularProgressIndicator(Modifier.size(70.dp), color = scheme.primary, strokeWidth = 2.dp)
            }
        }
        RoundIconButton(Icons.Rounded.SkipNext, "Next station", { onSkip(1) }, size = 48.dp)
    }
}

/** Favourite, similar, share, report, queue and track history, each an icon over a short label. */
@Composable
private fun PlayerActions(
    station: Station,
    onFavorite: () -> Unit,
    onSimilar: () -> Unit,
    onReport: () -> Unit,
    onShare: () -> Unit,
    onQueue: () -> Unit,
    onTracks: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        PlayerAction(
            if (station.favorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            if (station.favorited) "Saved" else "Save",
            onFavorite,
        )
        PlayerAction(Icons.Rounded.TravelExplore, "Similar", onSimilar)
        PlayerAction(Icons.Rounded.Share, "Share", onShare)
        PlayerAction(Icons.Rounded.ReportProblem, "Report", onReport)
        PlayerAction(Icons.AutoMirrored.Rounded.QueueMusic, "Queue", onQueue)
        PlayerAction(Icons.Rounded.History, "Tracks", onTracks)
    }
}

@Composable
private fun PlayerAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.tapScale(0.95f, onClick = onClick).padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(3.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** The sleep timer chips shared with the You tab, under a small label. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SleepChips(state: UiState, onSleep: (Int?) -> Unit, pickSleepAt: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            "SLEEP TIMER",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SleepTimerChips(state = state, onSleep = onSleep, pickSleepAt = pickSleepAt)
        }
    }
}
