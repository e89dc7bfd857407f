/*
 * The one place that opens the player sheet and the station sheets. The app shell raises
 * showPlayer (tap on the playing station, now-playing affordance) or puts a station into
 * stationMenu (long-press anywhere a station is listed); a new UiState.openPlayerToken opens the
 * player too. Everything reached from there (station info with similar stations, report, share,
 * queue, track history and the sleep-at picker) is held here and drawn over the player, later
 * sheets on top of earlier ones.
 */
package com.welderel.radio.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.welderel.radio.data.Station
import com.welderel.radio.ui.screens.SleepAtDialog

@Composable
fun PlayerSheets(
    state: UiState,
    viewModel: RadioViewModel,
    showPlayer: MutableState<Boolean>,
    stationMenu: MutableState<Station?>,
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    val showQueue = remember { mutableStateOf(false) }
    val showTracks = remember { mutableStateOf(false) }
    val pickSleepAt = remember { mutableStateOf(false) }
    var infoFor by remember { mutableStateOf<Station?>(null) }
    var reportFor by remember { mutableStateOf<Station?>(null) }
    var reportSending by remember { mutableStateOf(false) }
    var reportMessage by remember { mutableStateOf<String?>(null) }
    var reportResult by remember { mutableStateOf<String?>(null) }

    // Token 0 is the start value; every later value is one request to show the player.
    LaunchedEffect(state.openPlayerToken) {
        if (state.openPlayerToken > 0) showPlayer.value = true
    }

    val openInfo: (Station) -> Unit = { station ->
        infoFor = station
        viewModel.loadSimilar(station)
    }
    val openReport: (Station) -> Unit = { station ->
        reportFor = station
        reportSending = false
        reportMessage = null
        reportResult = null
    }

    Box(Modifier.fillMaxSize()) {
        val playing = state.player.station
        if (showPlayer.value && playing != null) {
            val plan = playerLayoutFor(config.screenWidthDp, config.screenHeightDp)
            val sheet = PlayerSheetContent(
                onDismiss = { showPlayer.value = false },
                onInfo = { openInfo(playing) },
                plan = plan,
                station = playing,
                state = state,
                onToggle = viewModel::togglePlay,
                onSkip = viewModel::skip,
                onFavorite = { viewModel.toggleFavorite(playing) },
                onSleep = viewModel::setSleepTimer,
                onSimilar = {
                    // Similar opens Search on the station's first genre, so the player steps aside.
                    showPlayer.value = false
                    viewModel.findSimilar(playing)
                },
                onReport = { openReport(playing) },
                onShare = { shareStation(context, playing) },
                showQueue = showQueue,
                showTracks = showTracks,
                pickSleepAt = pickSleepAt,
            )
            AppSheet(true, onDismiss = { showPlayer.value = false }, maxWidth = plan.panelWidth, content = sheet.content)
        }

        stationMenu.value?.let { station ->
            StationActionsSheet(
                station = station,
                onPlay = {
                    stationMenu.value = null
                    viewModel.play(station)
                },
                onFavorite = {
                    stationMenu.value = null
                    viewModel.toggleFavorite(station)
                },
                onShare = {
                    stationMenu.value = null
                    shareStation(context, station)
                },
                onReport = {
                    stationMenu.value = null
                    openReport(station)
                },
                onInfo = {
                    stationMenu.value = null
                    openInfo(station)
                },
                onDismiss = { stationMenu.value = null },
            )
        }

        infoFor?.let { station ->
            StationInfoSheet(
                station = station,
                similar = state.similar,
                onPlaySimilar = { viewModel.play(it, state.similar.stations) },
                onOpenHomepage = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(station.homepage)))
                },
                onReport = {
                    infoFor = null
                    openReport(station)
                },
                onDismiss = {
                    infoFor = null
                    viewModel.clearSimilar()
                },
            )
        }

        reportFor?.let { station ->
            ReportStationSheet(
                station = station,
                sending = reportSending,
                message = reportMessage,
                result = reportResult,
                onReport = { reason ->
                    reportSending = true
                    reportMessage = null
                    viewModel.reportStation(station, reason) { ok, text ->
                        reportSending = false
                        if (ok) reportResult = text else reportMessage = text
                    }
                },
                onDismiss = { reportFor = null },
            )
        }

        if (showQueue.value) {
            QueueSheet(
                queue = state.queue,
                playingId = state.player.station?.id,
                onSelect = { viewModel.play(it, state.queue) },
                onDismiss = { showQueue.value = false },
            )
        }

        if (showTracks.value && playing != null) {
            TrackHistorySheet(playing.name, state.player.history, onDismiss = { showTracks.value = false })
        }

        if (pickSleepAt.value) {
            SleepAtDialog(
                onDismiss = { pickSleepAt.value = false },
                onPick = { minutes, label ->
                    pickSleepAt.value = false
                    viewModel.setSleepAt(minutes, label)
                },
            )
        }
    }
}
