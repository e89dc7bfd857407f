/*
 * Connects the screens to playback and to the radio backend by keeping one UiState flow that is
 * seeded from saved prefs and updated on every action. startPlayback is the entry point for
 * playing: it loads the stream into the MediaController, marks the player as playing, and restarts
 * the heartbeat and now-playing jobs. Pausing or stopping cancels both jobs, and stopPlayback also
 * clears the widgets, the service and the player state. The sleep timer reuses that same stop path
 * after fading the volume out. Each of the three jobs is held in its own field, and every start
 * cancels the job before it.
 */
package com.welderel.radio.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaController
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.data.NowPlaying
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.Station
import com.welderel.radio.widget.RadioWidgetProvider
import com.welderel.radio.widget.RadioWidgetSquareProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The app's ViewModel. Screens call into it and only render the [UiState] it exposes. Playback goes
 * through the shared [MediaController]; the presence heartbeat and now-playing polling run as jobs tied
 * to playback (started when a station plays, cancelled on pause/stop).
 */
class RadioViewModel(application: Application) : AndroidViewModel(application) {

    internal val api = RadioApi()
    private val prefs = Prefs(application)

    /**
     * Seeding from prefs means a new instance shows the last station, the resume flag, the recent
     * searches and the language before any network call.
     */
    internal val _state = MutableStateFlow(
        UiState(
            lastStation = prefs.lastStation,
            playing = prefs.playing,
            recentQueries = prefs.recentQueries,
            language = prefs.language,
        )
    )
    val state: StateFlow<UiState> = _state

    /**
     * Null until a controller is assigned, so every use goes through a null check or the safe-call
     * operator.
     */
    private var controller: MediaController? = null
    // A station waiting for the controller to connect.
    private var pendingStation: Station? = null
    // Tied-to-playback jobs: started when a station plays, cancelled on pause/stop.
    private var heartbeatJob: Job? = null
    private var nowPlayingJob: Job? = null
    // The single ticking sleep timer job.
    private var sleepJob: Job? = null

    /**
     * The steps run in order: set the item, prepare, then play, so the controller has a source
     * before it starts. The state, the play tally and the two polling jobs follow. With no
     * controller yet, none of these steps run.
     */
    private fun startPlayback(station: Station) {
        val ctrl = controller ?: run {
            // Controller not connected yet: park the station until it connects.
            pendingStation = station
            return
        }
        // Only artwork that starts with "http" becomes an artwork URI, and other values are left
        // off the metadata. Copying it to a local lets the null check and startsWith run inside
        // the apply lambda.
        val art = station.artwork
        val item = MediaItem.Builder()
            .setMediaId(station.streamUrl) // the stream URL identifies the live station
            .setUri(station.streamUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtist(station.meta)
                    .setAlbumTitle("WeldeRel Radio")
                    .apply { if (art != null && art.startsWith("http")) setArtworkUri(Uri.parse(art)) }
                    .build()
            )
            .build()
        ctrl.setMediaItem(item)
        ctrl.prepare()
        ctrl.play()
        // Any earlier error is cleared here, so a retry does not keep showing the last failure.
        _state.update { it.copy(player = it.player.copy(station = station, playing = true, error = null)) }
        viewModelScope.launch { api.recordPlay(station.id) } // tally counter
        startHeartbeat(station.id)
        startNowPlaying(station)
    }

    // Pause / resume the playing stream.
    fun togglePlay() {
        // Without a controller this hands off to onAppForeground and returns without toggling.
        val ctrl = controller ?: run { onAppForeground(); return }
        val current = _state.value.player.station ?: return
        if (ctrl.playWhenReady) {
            ctrl.pause()
            heartbeatJob?.cancel(); nowPlayingJob?.cancel() // off-air: stop presence work
        } else {
            // If the controller holds no media item, the station is loaded through startPlayback,
            // which also starts the jobs, instead of calling play on an empty player.
            if (ctrl.mediaItemCount == 0) { startPlayback(current); return } // not loaded yet → load normally
            ctrl.play()
            startHeartbeat(current.id); startNowPlaying(current)
        }
    }

    // Forward/back through the station-list playlist, wrapping at the ends. A no-op until a list has
    // been opened.
    fun skip(delta: Int) {
        val s = _state.value
        val list = s.queue
        if (list.size < 2) return // no playlist (single station / mini player) or nothing else to skip to
        val cur = s.player.station
        // If the current station is missing from the queue, or none is playing, skipping starts
        // from index 0. Example: with 5 stations, index 4 and delta +1 gives (4+1+5)%5 = 0, and
        // index 0 with delta -1 gives (0-1+5)%5 = 4.
        val at = list.indexOfFirst { cur != null && it.id == cur.id }.let { if (it < 0) 0 else it }
        play(list[(at + delta + list.size) % list.size], list) // keep the same list to continue through
    }

    // Stop cold (close the player): stop the engine, refresh the widgets, stop the playback service,
    // and empty the player and the sleep timer state.
    fun stopPlayback() {
        controller?.stop()
        // Both jobs are cancelled before the shared now-playing value is cleared, so a late poll
        // cannot set the title again.
        heartbeatJob?.cancel(); nowPlayingJob?.cancel()
        NowPlaying.set(null)
        // No station is playing now — clear the resume flag so Play can't rehydrate into a stopped station.
        prefs.setPlaying(false)
        RadioWidgetProvider.refresh(getApplication()); RadioWidgetSquareProvider.refresh(getApplication())
        getApplication<Application>().stopService(Intent(getApplication<Application>(), RadioPlaybackService::class.java))
        // A fresh PlayerState drops the station, the now-playing data and the error together, and
        // the sleep fields are emptied because any running timer has no further use.
        _state.update { it.copy(player = PlayerState(), sleepMinutes = null, sleepLabel = null) }
    }

    // ─── The sleep timer ─────────────────────────────────────────────────────────────────────────
    // One job; it fades the volume over the final 10s, then stops playback.

    // Start a sleep timer of the given length, or null to cancel it. Restarting replaces the old job.
    fun setSleepTimer(minutes: Int?) { startSleep(minutes, label = null) }

    // "Sleep at…": run a timer to a wall-clock time and show its label instead of a countdown.
    fun setSleepAt(minutes: Int, label: String) { startSleep(minutes, label = label) }

    private fun startSleep(minutes: Int?, label: String?) {
        // Cancelling first keeps only one timer alive, whether the call sets a new length or
        // clears it.
        sleepJob?.cancel()
        if (minutes == null) {
            // Cancel: drop the timer AND restore full volume in case the fade had already dimmed it.
            controller?.volume = 1f
            _state.update { it.copy(sleepMinutes = null, sleepLabel = null) }
            return
        }
        _state.update { it.copy(sleepMinutes = minutes, sleepLabel = label) }
        sleepJob = viewModelScope.launch {
            // The wait ends 10s early so the fade finishes right at the chosen time. For 30
            // minutes that is 1,790,000ms of waiting plus 10s of fade.
            delay(minutes * 60_000L - 10_000L)
            fadeOut(10_000L)
            stopPlayback()
            // Volume is reset after the stop so the next station does not start silent.
            controller?.volume = 1f
        }
    }

    // Linear volume taper from full → 0 over [overMs] in ten steps, so playback never hard-cuts.
    private suspend fun fadeOut(overMs: Long) {
        val ctrl = controller ?: return
        val steps = 10
        for (i in 0 until steps) {
            // Volume drops by a tenth on each step, from 0.9 at i=0 down to 0.0 at i=9, with a
            // 1000ms pause per step for a 10s fade.
            ctrl.volume = 1f - (i + 1f) / steps
            delay(overMs / steps)
        }
    }

    // Remember a query typed in search (at least two characters once trimmed) and refresh the recent list.
    fun rememberSearch(query: String) {
        val q = query.trim()
        if (q.length >= 2) {
            prefs.rememberQuery(q)
            _state.update { it.copy(recentQueries = prefs.recentQueries) }
        }
    }

    // ─── The heartbeat ────────────────────────────────────────────────────────────────────────────
    // While a station plays, it pulses the backend every 20s.

    private fun startHeartbeat(stationId: Int) {
        heartbeatJob?.cancel()
        // Because the old job is cancelled before this check, switching to a station without an id
        // still ends the previous heartbeat.
        if (stationId <= 0) return // a stream seeded without a station id has no presence to report
        heartbeatJob = viewModelScope.launch {
            while (true) {
                // The delay comes before the call, so the first pulse is sent 20s after playback
                // starts, not straight away.
                delay(20_000)
                api.heartbeat(stationId)
            }
        }
    }

    // ─── Now-playing polling ──────────────────────────────────────────────────────────────────────

    private fun startNowPlaying(station: Station) {
        nowPlayingJob?.cancel()
        nowPlayingJob = viewModelScope.launch {
            var streak = 0 // consecutive misses
            while (true) {
                // The first fetch runs at once, with no delay before it.
                val np = api.fetchNowPlaying(station.id, viewerId = null)
                streak = if (np?.hit == true) 0 else streak + 1
                // `np` is null on a miss, so a miss clears the shown title.
                NowPlaying.set(np)
                // Example: four misses in a row set noMeta and stretch polling to 20s. A single
                // hit resets streak to 0, which clears noMeta and goes back to 4s polling.
                _state.update { it.copy(player = it.player.copy(nowPlaying = np, noMeta = streak >= 4)) }
                delay(if (streak >= 4) 20_000 else 4_000) // long retry-later backoff on a sustained miss
            }
        }
    }

    // Human copy for a playback error.
    private fun describe(e: PlaybackException): String = when (e.errorCode) {
        // Failed and timed-out connections share one message. Any code not listed falls through to
        // the generic text.
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Cannot reach this station. Check your connection."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "The station refused the connection."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "This stream format is not supported."
        else -> "This station is not responding."
    }
}
