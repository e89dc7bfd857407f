/*
 * Holds the app's UI state in one StateFlow, seeded from cached station lists and saved
 * preferences so the screen has content before any network call. Playback goes through a
 * MediaController that connects asynchronously to RadioPlaybackService. Until it connects, a
 * requested station is parked in pendingStation. The controller's Listener then feeds its playback
 * and error events back into UiState. Play requests first pass mobile-data checks, which may park
 * the request in pendingMobilePlay until the user confirms or dismisses it, and only then reach
 * playNow.
 */
package com.welderel.radio.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.welderel.radio.BuildConfig
import com.welderel.radio.RadioApplication
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.alarm.AlarmScheduler
import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.ApiException
import com.welderel.radio.data.Conversation
import com.welderel.radio.data.Country
import com.welderel.radio.data.GoogleSignIn
import com.welderel.radio.data.IcyMetadata
import com.welderel.radio.data.NowPlaying
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.SocialStatus
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationCache
import com.welderel.radio.data.StationReport
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.data.UpdateChecker
import com.welderel.radio.data.UpdateInstaller
import com.welderel.radio.data.User
import com.welderel.radio.data.Validation
import com.welderel.radio.widget.RadioWidgetProvider
import com.welderel.radio.widget.RadioWidgetSquareProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns all app state, talks to the API, and drives the player.
 *
 * Playback is a two-way handshake with [RadioPlaybackService] via MediaController:
 * we send commands to the service, and the service's player state flows back
 * through a Listener into our UI state — so a notification pause and an in-app
 * pause can never disagree.
 *
 * The app's ViewModel. Screens call into it and only render the [UiState] it exposes. Playback goes
 * through the shared [MediaController]; the presence heartbeat and now-playing polling run as jobs tied
 * to playback (started when a station plays, cancelled on pause/stop).
 */
class RadioViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {
        const val FADE_MS = 20_000L
        const val NOW_PLAYING_INTERVAL_MS = 30_000L
        const val TRACK_HISTORY_LIMIT = 10
        /**
         * Read once from BuildConfig and compared against the server's versionCode in
         * checkForUpdate.
         */
        val BUILD_VERSION_CODE: Int = BuildConfig.VERSION_CODE
        val BUILD_VERSION_NAME: String = BuildConfig.VERSION_NAME
    }

    private val api: RadioApi = (app as RadioApplication).api
    private val prefs = Prefs(app)
    private val cache = StationCache(app)

    /**
     * Cached lists are read synchronously at construction; discoverLoading below is true only
     * when the discover cache came back empty.
     */
    private val cachedDiscover = cache.load("discover")
    private val cachedPopular = cache.load("popular")
    private val cachedRecent = cache.load("recent")
    private val savedUser = prefs.lastUser
    /**
     * Favorites are cached per user id, so with no saved user the library starts with an empty
     * favorites list.
     */
    private val cachedFavorites = savedUser?.let { cache.load(StationCache.favorites(it.id)) }
        .orEmpty()

    /**
     * update applies each copy lambda atomically and retries on conflict, so overlapping loaders
     * keep the fields the others wrote.
     * Only this class writes the state. Every change goes through update, so writes from several
     * coroutines build on the latest value instead of overwriting each other.
     */
    private val _state = MutableStateFlow(
        UiState(
            themeMode = prefs.themeMode,
            user = savedUser,
            discoverLoading = cachedDiscover.isEmpty(),
            discover = cachedDiscover,
            recent = cachedRecent,
            popular = cachedPopular,
            recentQueries = prefs.recentQueries,
            library = LibraryState(favorites = cachedFavorites),
            allowMobileData = prefs.allowMobileData,
            alarm = prefs.alarm,
        )
    )
    /**
     * Read-only view of _state for the UI, so only this class can change it.
     * Read-only view for the UI; every change goes through update on _state.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * A non-null controllerFuture means a connection was already requested; controller stays null
     * until that future completes successfully.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until a controller is assigned, so every use goes through a null check or the safe-call
     * operator.
     */
    private var controller: MediaController? = null
    // Tied-to-playback jobs: started when a station plays, cancelled on pause/stop.
    private var nowPlayingJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * This is set only after a fetch succeeds, so a failed fetch leaves it null and the next
     * attempt fetches again.
     */
    private var socialStatus: SocialStatus? = null  // cached for the session
    // The single ticking sleep timer job.
    private var sleepJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * retry and the network callback read this to choose a session restore over reloading
     * favorites.
     */
    // When set, the next onAppForeground retries restoreSession.
    private var restoreFailed = false // set when restoring the session failed
    /**
     * Counts automatic skips caused by stream errors; it is reset on STATE_READY and on every
     * user-started playNow, so the cap applies to consecutive failures.
     */
    private var autoSkips = 0
    /**
     * Each connectPlayer call bumps this, and a completion callback whose captured generation no
     * longer matches is ignored.
     */
    // Bumped each time the player connection is rebuilt.
    private var playerGeneration = 0

    // The first play can arrive before the MediaController exists. Park the
    // station and start it the moment the controller connects.
    private var pendingStation: Station? = null

    /**
     * Station ids with a toggle request in flight; add returns false for a duplicate, so a repeat
     * tap is dropped until the finally block removes the id.
     */
    private val favoriteBusy = mutableSetOf<Int>()

    init {
        // connectPlayer runs first so the asynchronous controller connection starts as early as
        // possible; the later steps only touch state and do not wait for it.
        connectPlayer()
        restoreSession()
        restoreLastStation()
        watchNetwork()
        loadDiscover()
        loadPopular()
        loadCountries()
        loadLanguages()
        refreshAlarm()
        checkForUpdate(manual = false)
    }

    /**
     * Attached only once the controller connects, so events before that point never reach UiState.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Any ready state clears the skip counter, so a station that once played does not
            // count toward the two-skip limit.
            if (player.playbackState == Player.STATE_READY) autoSkips = 0
            // The session moved to another station of the queue by itself (a widget's Next):
            // follow it as a skip would.
            if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                val next = _state.value.queue.firstOrNull { it.streamUrl == player.currentMediaItem?.mediaId }
                if (next != null && next.id != _state.value.player.station?.id) play(next, _state.value.queue)
            }
            syncPlayer()
        }

        override fun onPlayerError(error: PlaybackException) {
            val message = describe(error)
            val failing = _state.value.player.station
            heartbeatJob?.cancel()
            nowPlayingJob?.cancel()
            NowPlaying.set(null)

            // A stream that won't open must not leave the user staring at a
            // stopped player. On a queue, move to the next station.
            if (failing != null && _state.value.queue.size > 1 && autoSkips < 2) {
                // Example: with a three-station queue, the first and second failures skip ahead,
                // and the third finds autoSkips at 2, so it falls through and shows the error
                // instead.
                autoSkips++
                toast("${failing.name} is not responding — trying the next station.")
                skip(+1)
                return
            }

            // Without a queue or once skips run out, the player stops showing activity and carries
            // the error message for the UI.
            _state.update {
                it.copy(
                    player = it.player.copy(
                        playing = false,
                        buffering = false,
                        error = message,
                        nowPlaying = null,
                    )
                )
            }
        }
    }

    // --- Player wiring ---------------------------------------------------

    private fun connectPlayer() {
        // Repeated calls, such as from playNow while waiting, reuse the one in-flight connection.
        if (controllerFuture != null) return
        val context = getApplication<Application>()
        val token = SessionToken(context, ComponentName(context, RadioPlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        controllerFuture = future
        val generation = ++playerGeneration
        future.addListener({
            if (generation != playerGeneration) return@addListener
            // A failed or cancelled connection yields null here, and the callback returns without
            // setting controller or attaching the listener; the future is dropped so the next
            // connectPlayer tries again.
            val connected = runCatching { future.get() }.getOrNull() ?: run { controllerFuture = null; return@addListener }
            controller = connected
            connected.addListener(playerListener)
            // A station requested before connection is started now and then cleared, so it cannot
            // start twice.
            pendingStation?.let { startPlayback(it) }
            pendingStation = null
            // Pulls the controller's current state right away instead of waiting for its first
            // event.
            syncPlayer()
        }, ContextCompat.getMainExecutor(context))
    }

    private fun syncPlayer() {
        val player = controller ?: return
        // STATE_ENDED and STATE_IDLE (stopped, or failed on a stream error) count as no live
        // stream, so playing needs both playWhenReady and another state; buffering is true only
        // while buffering with playWhenReady set.
        val hasStation = player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE
        _state.update {
            it.copy(
                player = it.player.copy(
                    playing = player.playWhenReady &&
                        hasStation,
                    buffering = player.playbackState == Player.STATE_BUFFERING &&
                        player.playWhenReady,
                )
            )
        }
        // Persist the resume lane once per actual transition.
        val playing = _state.value.player.playing
        // Prefs writes and widget refreshes happen only when the playing flag actually flips, not
        // on every player event.
        if (prefs.playing != playing) {
            prefs.playing = playing
            RadioWidgetProvider.refresh(getApplication())
            RadioWidgetSquareProvider.refresh(getApplication())
        }
    }

    // --- Playback --------------------------------------------------------

    /** Start playback. The whole visible list rides along as the queue, so
     *  skipping moves through what the user is actually looking at. */
    fun play(station: Station, queue: List<Station> = emptyList()) {
        if (station.streamUrl.isBlank()) {
            toast("This station has no stream URL."); return
        }
        // Mobile data is a conscious choice, not a silent one.
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        // A missing ConnectivityManager skips the metered checks and plays directly.
        if (cm != null && isMetered(cm)) {
            if (!prefs.allowMobileData) {
                toast("Mobile data is off. Connect to Wi-Fi or allow mobile data in Account.")
                return
            }
            // On the first metered play, the request is parked for a confirmation prompt, with the
            // queue defaulting to just this station; confirmMobilePlay or dismissMobilePlay
            // resolves it.
            if (!prefs.warnedMobileData) {
                val list = queue.ifEmpty { listOf(station) }
                _state.update {
                    it.copy(pendingMobilePlay = PendingPlay(station, list))
                }
                return
            }
        }
        playNow(station, queue)
    }

    /** The user accepted the mobile prompt: remember it, then play. */
    fun confirmMobilePlay() {
        // With no parked request this is a no-op.
        val pending = _state.value.pendingMobilePlay ?: return
        // Both flags are set so later metered plays pass straight through to playNow.
        prefs.warnedMobileData = true
        prefs.allowMobileData = true
        _state.update { it.copy(pendingMobilePlay = null, allowMobileData = true) }
        playNow(pending.station, pending.queue)
    }

    fun dismissMobilePlay() {
        _state.update { it.copy(pendingMobilePlay = null) }
    }

    fun setAllowMobileData(allow: Boolean) {
        prefs.allowMobileData = allow
        // Turning mobile data on here also counts as having seen the warning, so no prompt
        // follows.
        if (allow) prefs.warnedMobileData = true
        _state.update { it.copy(allowMobileData = allow) }
    }

    private fun playNow(station: Station, queue: List<Station> = emptyList()) {
        val playableQueue = queue.ifEmpty { listOf(station) }
        // The state is set to playing and loading before the controller reports anything;
        // syncPlayer overwrites these flags once player events arrive.
        _state.update {
            it.copy(
                player = PlayerState(station = station, playing = true, buffering = true),
                queue = playableQueue,
            )
        }
        // Saved so restoreLastStation can show this station, paused, on the next launch.
        prefs.lastStation = station
        autoSkips = 0
        NowPlaying.set(null)
        RadioWidgetProvider.refresh(getApplication())
        RadioWidgetSquareProvider.refresh(getApplication())

        // Without a controller the station is parked, and the connect callback starts it.
        if (controller == null) {
            pendingStation = station
            connectPlayer()
            return
        }
        startPlayback(station)
    }

    /** Looks up a shared station by id and plays it. */
    fun openSharedStation(sharedId: String) {
        if (sharedId.isBlank()) return
        viewModelScope.launch {
            // A network failure and an unknown id both end up as null and give the same toast.
            val station = runCatching { api.lookup(sharedId) }.getOrNull()
            if (station == null) {
                toast("That station is no longer available."); return@launch
            }
            // play still applies the mobile-data checks, so this may end in a prompt rather than
            // playback, yet the player-open token is bumped either way.
            play(station)
            // Ask the UI to open the player.
            _state.update { it.copy(openPlayerToken = it.openPlayerToken + 1) }
        }
    }

    /** Rebuild the player from the last session, paused — like opening a music app. */
    private fun restoreLastStation() {
        val station = prefs.lastStation ?: return
        // If a station was already set by an earlier play, it is kept. Otherwise only the station
        // is filled in, and playing stays false.
        _state.update {
            if (it.player.station != null) it
            else it.copy(player = it.player.copy(station = station))
        }
    }

    /*
     * Connects the screens to playback and to the radio backend by keeping one UiState flow that is
     * seeded from saved prefs and updated on every action. startPlayback is the entry point for
     * playing: it loads the stream into the MediaController, marks the player as playing, and restarts
     * the heartbeat and now-playing jobs. Pausing or stopping cancels both jobs, and stopPlayback also
     * clears the widgets, the service and the player state. The sleep timer fades the volume out, then
     * pauses and cancels both jobs. Each of the three jobs is held in its own field, and every start
     * cancels the job before it.
     */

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
        // The queue goes to the session as its playlist, so a widget's Next (seekToNext) moves
        // through the same stations; the station itself keeps the item built above.
        val queue = _state.value.queue
        val at = queue.indexOfFirst { it.id == station.id }
        if (at < 0) ctrl.setMediaItem(item)
        else ctrl.setMediaItems(queue.map { if (it.id == station.id) item else RadioPlaybackService.mediaItem(it) }, at, C.TIME_UNSET)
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
        prefs.playing = false
        RadioWidgetProvider.refresh(getApplication()); RadioWidgetSquareProvider.refresh(getApplication())
        getApplication<Application>().stopService(Intent(getApplication<Application>(), RadioPlaybackService::class.java))
        // A fresh PlayerState drops the station, the now-playing data and the error together, and
        // the sleep fields are emptied because any running timer has no further use.
        _state.update { it.copy(player = PlayerState(), sleepMinutes = null, sleepLabel = null) }
    }

    // ─── The sleep timer ─────────────────────────────────────────────────────────────────────────
    // One job; it fades the volume over the final 20s, then pauses playback.

    // Start a sleep timer of the given length, or null to cancel it. Restarting replaces the old job.
    fun setSleepTimer(minutes: Int?) { startSleep(minutes, label = null) }

    // "Sleep at…": run a timer to a wall-clock time and show its label instead of a countdown.
    fun setSleepAt(minutes: Int, label: String) { startSleep(minutes, label = label) }

    /*
     * Runs a sleep timer: wait, fade out, pause, reset the volume to 1, cancel the heartbeat and
     * now-playing jobs, and clear the timer from state.
     */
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
            val totalMillis = minutes * 60_000L
            // The volume fades out over the last 20 seconds of the timer.
            // Only zero or fewer minutes come here, since one minute is already 60,000 ms. Five minutes
            // waits 280,000 ms, then fades.
            if (totalMillis <= FADE_MS) {
                fadeOut(totalMillis)
            } else {
                delay(totalMillis - FADE_MS)
                fadeOut(FADE_MS)
            }
            controller?.pause()
            controller?.volume = 1f
            heartbeatJob?.cancel()
            nowPlayingJob?.cancel()
            _state.update { state -> state.copy(sleepMinutes = null, sleepLabel = null, toast = "Sleep timer finished") }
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

    /*
     * Polls the stream metadata every 30 seconds until cancelled. Each non-blank title goes to
     * NowPlaying and, only while this station is still playing, into the player state with a
     * newest-first history.
     */
    private fun startNowPlaying(station: Station) {
        nowPlayingJob?.cancel()
        nowPlayingJob = viewModelScope.launch {
            while (true) {
                // The first fetch runs at once, with no delay before it.
                val now = IcyMetadata.fetch(station.streamUrl)
                if (!now.isNullOrBlank()) {
                    NowPlaying.set(now)
                    _state.update { state ->
                        if (state.player.station?.id != station.id) {
                            state
                        } else {
                            // A repeated latest title leaves the history as it is. A new title is put
                            // first and the list is cut to 10, so an eleventh drops the oldest.
                            val history = if (state.player.history.firstOrNull() == now) {
                                state.player.history
                            } else {
                                (listOf(now) + state.player.history).take(TRACK_HISTORY_LIMIT)
                            }
                            state.copy(
                                player = state.player.copy(
                                    nowPlaying = now,
                                    history = history
                                )
                            )
                        }
                    }
                }
                delay(NOW_PLAYING_INTERVAL_MS)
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

    /*
     * Fetches radio station lists from RadioApi in viewModelScope coroutines, saves successful results
     * to StationCache under fixed keys, and merges them into one UiState held in a MutableStateFlow.
     * Each loader runs on its own and changes only its own fields through update, so calls may overlap
     * in any order. Failures do not propagate: they are caught and either set the error and offline
     * flags or leave the old state in place.
     */

    fun loadDiscover() {
        // The spinner only shows while there is nothing on screen yet.
        _state.update { it.copy(discoverLoading = it.discover.isEmpty(), discoverError = null) }
        viewModelScope.launch {
            try {
                // If this call fails, both cache writes are skipped and control goes to the catch
                // block below.
                val discover = api.random(40)
                // Recent listens are optional: a failure here keeps the previous recent list and stats.
                val recent = runCatching { api.recentDetailed(12) }.getOrNull()
                // Discover is cached before the state changes, and recent is cached only when its
                // call succeeded.
                cache.save("discover", discover)
                recent?.stations?.let { cache.save("recent", it) }
                _state.update {
                    it.copy(
                        discover = discover,
                        discoverLoading = false,
                        recent = recent?.stations ?: it.recent,
                        stats = recent?.stats ?: it.stats,
                        offline = false,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        discoverLoading = false,
                        // Keep already shown stations quietly instead of replacing them with an error.
                        discoverError = if (it.discover.isEmpty()) e.message ?: "Could not load stations." else null,
                        // A status of 0 means the request never reached the server.
                        offline = e is ApiException && e.status == 0,
                    )
                }
            }
        }
    }

    fun loadPopular() {
        viewModelScope.launch {
            val popular = runCatching { api.popular(50) }.getOrDefault(emptyList())
            // An empty or failed result leaves the existing popular list and its cache entry
            // unchanged.
            if (popular.isNotEmpty()) {
                cache.save("popular", popular)
                _state.update { it.copy(popular = popular) }
            }
        }
    }

    private fun loadCountries() {
        viewModelScope.launch {
            // Unlike loadPopular, a failure here replaces any earlier countries with an empty
            // list.
            val countries = runCatching { api.countries() }.getOrDefault(emptyList())
            _state.update { it.copy(countries = countries) }
        }
    }

    private fun loadLanguages() {
        viewModelScope.launch {
            // As with countries, a failed call clears the languages list.
            val languages = runCatching { api.languages() }.getOrDefault(emptyList())
            _state.update { it.copy(languages = languages) }
        }
    }

    /*
     * Keeps the radio screen's whole UI state in one StateFlow and drives station browsing and sign-in
     * through RadioApi, StationCache and Prefs. browse merges filter arguments into the current
     * BrowserState, publishes a loading state, then fetches a page on viewModelScope and writes the
     * results or an error back. restoreSession asks readSession for the signed-in user and either
     * signs out locally or shows cached favorites before refreshing them. login checks its input,
     * calls the API and updates the user and dialog state.
     */

    @Suppress("unused")
    fun browse(
        query: String? = null,
        tag: String? = null,
        country: Country? = null,
        language: String? = null,
        clearCountry: Boolean = false,
        loadMore: Boolean = false,
    ) {
        val current = _state.value.browser
        // A load-more request is dropped while any load is running or before a first browse has
        // set started, so a page is never requested twice.
        if (loadMore && (current.loading || current.loadingMore || !current.started)) return
        // Null arguments keep the current filter, so a country can only be removed through
        // clearCountry. A new search restarts at page 1, while loadMore advances it, e.g. from
        // page 2 to 3.
        val next = current.copy(
            query = query ?: current.query,
            tag = tag ?: current.tag,
            country = if (clearCountry) null else country ?: current.country,
            language = language ?: current.language,
            page = if (loadMore) current.page + 1 else 1,
            started = true,
        )
        // Stops past the last page: with pages = 3 and the next page 4, nothing is fetched.
        if (loadMore && next.page > next.pages) return
        _state.update {
            it.copy(
                browser = if (loadMore) {
                    next.copy(loadingMore = true)
                } else {
                    // A fresh search empties the list at once, while loadMore keeps the shown
                    // stations and only sets loadingMore.
                    next.copy(stations = emptyList(), loading = true, error = null)
                },
            )
        }
        viewModelScope.launch {
            try {
                val result = api.search(
                    query = next.query,
                    countryCode = next.country?.code.orEmpty(),
                    tag = next.tag,
                    language = next.language,
                    page = next.page,
                    limit = 30,
                )
                _state.update {
                    // Appends to the list as it is when the response arrives. distinctBy keeps the
                    // first station for each id, so repeats across pages are dropped.
                    val updatedStations = if (loadMore) it.browser.stations + result.stations else result.stations
                    it.copy(
                        browser = it.browser.copy(
                            stations = updatedStations.distinctBy { station -> station.id },
                            page = result.page,
                            pages = result.pages,
                            total = result.total,
                            loading = false,
                            loadingMore = false,
                            error = null,
                        ),
                    )
                }
            } catch (e: Exception) {
                // The filters and page number written before the request stay in place; only the
                // loading flags are cleared and a message is set.
                _state.update {
                    it.copy(
                        browser = it.browser.copy(
                            loading = false,
                            loadingMore = false,
                            error = e.message ?: "Could not load stations.",
                        ),
                    )
                }
            }
        }
    }

    @Suppress("unused")
    fun clearFilters() {
        // The state is reset before browse runs, so browse starts from default filters. The empty
        // query overrides the default, and clearCountry forces the country to null.
        _state.update {
            it.copy(
                browser = BrowserState(),
            )
        }
        browse(query = "", tag = null, country = null, language = null, clearCountry = true)
    }

    // --- Sessions & accounts ---

    private fun restoreSession() {
        viewModelScope.launch {
            val user = readSession()
            // Null after network failures leaves the current user and favorites untouched. Only a
            // null with restoreFailed false, meaning an auth error, clears the stored user and
            // favorites.
            if (user == null && restoreFailed) return@launch
            if (user == null) {
                prefs.lastUser = null
                cache.clearFavorites()
                _state.update { it.copy(user = null, library = LibraryState()) }
                return@launch
            }
            prefs.lastUser = user
            val cachedFavorites = cache.load(StationCache.favorites(user.id))
            _state.update {
                it.copy(user = user, library = LibraryState(favorites = cachedFavorites))
            }
            // Cached favorites are already on screen, so the forced reload replaces them.
            loadFavorites(force = true)
        }
    }

    private suspend fun readSession(): User? {
        // Makes two attempts with a one-second pause between them. An auth error returns at once
        // without a retry. restoreFailed records whether the last attempt failed for a non-auth
        // reason.
        repeat(2) { attempt ->
            try {
                val user = api.me()
                restoreFailed = false
                return user
            } catch (e: ApiException) {
                if (e.isAuthError) {
                    restoreFailed = false
                    return null
                }
                restoreFailed = true
            } catch (e: Exception) {
                restoreFailed = true
            }
            if (attempt == 0) delay(1_000)
        }
        return null
    }

    fun login(identifier: String, password: String, onSuccess: () -> Unit = {}) {
        if (identifier.isBlank() || password.isBlank()) {
            _state.update { it.copy(authError = "Enter your username or email and your password.") }
            return
        }
        // Clears the earlier error message so the dialog shows only this attempt's result.
        _state.update { it.copy(authBusy = true, authError = null) }
        viewModelScope.launch {
            try {
                val user = api.login(identifier, password)
                prefs.lastUser = user
                _state.update {
                    it.copy(
                        user = user,
                        authBusy = false,
                        authPrompt = false,
                        toast = "Welcome back, ${user.username}",
                    )
                }
                // onSuccess runs after the state already holds the user and the dialog is closed.
                onSuccess()
                loadFavorites()
            } catch (e: Exception) {
                _state.update {
                    it.copy(authBusy = false, authError = e.message ?: "Sign-in failed.")
                }
            }
        }
    }

    /*
     * Manages the UI state for account actions: signing out, Google sign-in, the sign-in sheet and
     * profile edits. Every method writes into one MutableStateFlow of UiState, which is exposed
     * read-only as state. Each write copies the current value, so fields a method does not touch keep
     * their values. Network work runs in viewModelScope, and a busy flag is set before launching so
     * that a repeat call returns early. The social sign-in status is fetched once and reused for later
     * Google attempts.
     */

    fun logout() {
        viewModelScope.launch {
            // The prefs, the cache and the state are reset only after api.logout returns.
            api.logout()
            prefs.lastUser = null
            cache.clearFavorites()
            // Library and chat go back to their default, empty states so nothing from the
            // signed-out user remains.
            _state.update { it.copy(user = null, authPrompt = false,
                library = LibraryState(), chat = ChatState(), toast = "Signed out") }
        }
    }

    /** Get a Google ID token and exchange it for a signed-in user.
     *  Cancel ends quietly; no account or an unavailable provider
     *  resolve to a message pointing at username+password. */
    fun signInWithGoogle(context: Context) {
        // googleBusy is set before the launch, so a second tap while a request is running returns
        // here.
        if (_state.value.googleBusy) return
        _state.update { it.copy(googleBusy = true, googleError = null, authError = null) }
        viewModelScope.launch {
            // Fetch the social sign-in status once and keep it for the session.
            val status = runCatching { socialStatus ?: api.socialStatus().also { socialStatus = it } }
                .getOrElse { e ->
                    _state.update { it.copy(googleBusy = false, googleError = authFailureMessage(e)) }
                    return@launch
                }
            if (!status.googleEnabled) {
                _state.update { it.copy(googleBusy = false,
                    googleError = "Google sign-in isn't available right now. Use your username and password.") }
                return@launch
            }
            // Every branch clears googleBusy; Cancelled is the only outcome that sets no message.
            when (val r = GoogleSignIn.requestToken(context, status.googleClientId)) {
                is GoogleSignIn.Token -> runCatching {
                    // If the token exchange throws, the steps after it in this block are skipped
                    // and onFailure shows the error instead.
                    val u = api.loginWithGoogle(r.idToken)
                    prefs.lastUser = u
                    _state.update { it.copy(googleBusy = false, authPrompt = false, user = u,
                        googleError = null, toast = "Signed in as ${u.username}") }
                    loadFavorites()
                }
                    .onFailure { e -> _state.update { it.copy(googleBusy = false, googleError = authFailureMessage(e)) } }
                GoogleSignIn.Cancelled -> _state.update { it.copy(googleBusy = false) }   // quiet no-op
                GoogleSignIn.NoAccount -> _state.update { it.copy(googleBusy = false,
                    googleError = "No Google account on this device. Add one in Settings, or sign in with your username and password.") }
                GoogleSignIn.Unavailable -> _state.update { it.copy(googleBusy = false,
                    googleError = "Google sign-in isn't available on this device. Use your username and password.") }
            }
        }
    }

    /** Open the sign-in sheet. */
    fun requestSignIn() {
        // Old errors are cleared so the sheet opens without a stale message.
        _state.update { it.copy(authPrompt = true, googleError = null, authError = null) }
    }

    fun dismissSignIn() = _state.update { it.copy(authPrompt = false, googleError = null, authError = null) }

    /** Update the signed-in user's username/email. Validated locally first;
     *  on success the user is refreshed, on failure the error is shown inline. */
    fun updateProfile(username: String, email: String, onSuccess: () -> Unit = {}) {
        // Validation runs before the busy check and makes no network call; only the first error is
        // shown.
        val clientErrors = Validation.profile(username, email)
        if (clientErrors.isNotEmpty()) {
            _state.update { it.copy(profileError = clientErrors.first()) }; return
        }
        if (_state.value.profileBusy) return
        _state.update { it.copy(profileBusy = true, profileError = null) }
        viewModelScope.launch {
            runCatching {
                api.updateProfile(username, email)
                // Refresh the user; fall back to the entered values if that fails.
                val fresh = runCatching { api.me() }.getOrNull()
                _state.update {
                    it.copy(profileBusy = false, toast = "Profile updated",
                        user = fresh ?: it.user?.copy(username = username.trim(), email = email.trim()))
                }
                // This runs only after the update succeeded and the state already shows the new
                // user.
                onSuccess()
            }.onFailure { e ->
                _state.update { it.copy(profileBusy = false, profileError = e.message ?: "Profile could not be updated.") }
            }
        }
    }

    /*
     * Keeps the radio screen's UI state in one StateFlow and runs account and station network calls
     * through RadioApi on viewModelScope. Each action first writes a busy or loading flag into the
     * state. It then launches a coroutine whose success or failure writes the result back, so the
     * screen only observes state and never calls the API itself. Password changes and reset requests
     * will not start while their own busy flag is set. Similar-station results are tagged with the
     * station id, so late replies for another station are ignored.
     */

    fun changePassword(
        current: String,
        newPassword: String,
        confirm: String,
        onSuccess: () -> Unit = {},
    ) {
        // Only the first validation message is shown. When any check fails, no request is sent and
        // the busy flag is left as it was.
        val error = Validation.password(current, newPassword, confirm).firstOrNull()
        if (error != null) {
            _state.update { it.copy(passwordError = error) }
        } else if (!_state.value.passwordBusy) {
            // Clearing the old error here keeps a stale message from showing beside the new
            // attempt.
            _state.update { it.copy(passwordBusy = true, passwordError = null) }
            viewModelScope.launch {
                try {
                    val message = api.changePassword(current, newPassword, confirm)
                    _state.update {
                        it.copy(
                            passwordBusy = false,
                            toast = message,
                        )
                    }
                    // onSuccess runs only after the state has left busy, and never when the call
                    // throws.
                    onSuccess()
                } catch (e: Exception) {
                    _state.update {
                        // A null exception message falls back to fixed text, so the error field
                        // always holds a message after a failure.
                        it.copy(
                            passwordBusy = false,
                            passwordError = e.message ?: "Password could not be changed.",
                        )
                    }
                }
            }
        }
    }

    /**
     * Opening resets every forgot-password field, so the dialog always starts with no old error,
     * toast or spinner.
     */
    fun requestForgotPassword() {
        _state.update {
            it.copy(
                forgotPrompt = true,
                forgotBusy = false,
                forgotError = null,
                forgotMessage = null,
            )
        }
    }

    /**
     * Closing clears the same fields, so a reply shown earlier does not linger in the state.
     */
    fun dismissForgotPassword() {
        _state.update {
            it.copy(
                forgotPrompt = false,
                forgotBusy = false,
                forgotError = null,
                forgotMessage = null,
            )
        }
    }

    fun sendPasswordReset(email: String) {
        if (!Validation.isEmail(email)) {
            _state.update { it.copy(forgotError = "Enter a valid email address.") }
        } else if (!_state.value.forgotBusy) {
            _state.update {
                it.copy(
                    forgotBusy = true,
                    forgotError = null,
                    forgotMessage = null,
                )
            }
            viewModelScope.launch {
                try {
                    val message = api.requestPasswordReset(email)
                    _state.update {
                        it.copy(
                            forgotBusy = false,
                            forgotMessage = message,
                        )
                    }
                } catch (e: Exception) {
                    _state.update {
                        it.copy(
                            forgotBusy = false,
                            forgotError = e.message ?: "Could not send the reset link.",
                        )
                    }
                }
            }
        }
    }

    /**
     * Reports do not touch the state. The outcome goes only to onResult: true with the server
     * message, or false with an error text.
     */
    fun reportStation(station: Station, report: StationReport, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                onResult(true, api.reportStation(station.id, report.reason))
            } catch (e: Exception) {
                onResult(false, e.message ?: "Could not send the report.")
            }
        }
    }

    fun loadSimilar(station: Station) {
        // Ids of zero or below are skipped, leaving the current similar state unchanged.
        if (station.id <= 0) return
        // The id tag marks which request the list belongs to. For example, loading station 5 and
        // then 7 sets the id to 7, so when 5's reply arrives its update sees 7 and returns the
        // state untouched.
        _state.update {
            it.copy(
                similar = SimilarState(stationId = station.id, loading = true)
            )
        }
        viewModelScope.launch {
            try {
                val similar = api.similarStations(station.id)
                // Results for a station that is no longer selected are dropped.
                _state.update { current ->
                    if (current.similar.stationId != station.id) current
                    else current.copy(
                        similar = SimilarState(
                            stationId = station.id,
                            stations = similar,
                        )
                    )
                }
            } catch (e: Exception) {
                // A failure keeps whatever the similar state already holds and only records the
                // error, under the same id check.
                _state.update { current ->
                    if (current.similar.stationId != station.id) current
                    else current.copy(
                        similar = current.similar.copy(
                            loading = false,
                            error = e.message ?: "Could not load similar stations.",
                        )
                    )
                }
            }
        }
    }

    /**
     * After this reset, a reply still in flight is kept out whenever the reset id differs from
     * that station's id.
     */
    fun clearSimilar() {
        _state.update { it.copy(similar = SimilarState()) }
    }

    /*
     * Keeps one UiState flow that every screen reads, changed only by copy-and-update on _state.
     * Actions launch coroutines in viewModelScope that call RadioApi, mirror results into StationCache
     * keyed by user id, and on an auth error clear Prefs.lastUser and cached favorites. favoriteBusy
     * keeps overlapping taps on one station to a single request.
     */

    fun clearHistory() {
        viewModelScope.launch {
            val signedIn = _state.value.user != null
            // Server history is cleared only when signed in, and runCatching swallows a failure so
            // local cache and state are still cleared.
            if (signedIn) runCatching { api.clearRecent() }
            cache.clear("recent")
            _state.update { it.copy(recent = emptyList(), toast = "Listening history cleared") }
        }
    }

    // ---- library ---- station list (favorites) ----

    fun loadFavorites(force: Boolean = false) {
        if (_state.value.user == null) return
        val lib = _state.value.library
        // Skips while a load runs, or when favorites are already shown and force is false;
        // force=true refreshes a filled list.
        if (lib.loading || (!force && lib.favorites.isNotEmpty())) return
        // loading is only flagged while no favorites are shown yet
        _state.update {
            it.copy(library = it.library.copy(loading = it.library.favorites.isEmpty(),
                error = null))
        }
        viewModelScope.launch {
            try {
                val favorites = api.favorites()
                // The user is read after the fetch, so if they signed out meanwhile nothing is
                // saved.
                _state.value.user?.let { cache.save(StationCache.favorites(it.id), favorites) }
                _state.update { it.copy(library = LibraryState(favorites, loading = false)) }
            } catch (e: ApiException) {
                // An auth error signs the user out locally, wiping lastUser and cached favorites
                // and resetting the library to empty.
                if (e.isAuthError) {
                    prefs.lastUser = null; cache.clearFavorites()
                    _state.update { it.copy(user = null, library = LibraryState()) }
                } else {
                    _state.update {
                        it.copy(library = it.library.copy(
                            loading = false,
                            error = e.message))
                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(library = it.library.copy(
                        loading = false, error = e.message))
                }
            }
        }
    }

    fun toggleFavorite(station: Station) {
        if (_state.value.user == null) { requestSignIn(); return }
        if (!favoriteBusy.add(station.id)) return

        fun marked(list: List<Station>, s: Station, value: Boolean) = list.map {
            if (it.id == s.id) it.copy(favorited = value) else it
        }

        viewModelScope.launch {
            try {
                // The server's returned value, not a local flip, decides the new flag everywhere
                // below.
                val serverValue = api.toggleFavorite(station.id)
                _state.update {
                    // Removing the id first keeps favorites free of duplicates; when serverValue
                    // is true the station goes to the front, so toggling A in [B, A] gives [A, B].
                    val others = it.library.favorites.filterNot { f -> f.id == station.id }
                    val favorites = if (serverValue) {
                        listOf(station.copy(favorited = true)) + others
                    } else others
                    it.copy(
                        discover = marked(it.discover, station, serverValue),
                        recent = marked(it.recent, station, serverValue),
                        browser = it.browser.copy(
                            stations = marked(it.browser.stations, station, serverValue)),
                        library = it.library.copy(favorites = favorites),
                        queue = marked(it.queue, station, serverValue),
                        player = it.player.copy(station = it.player.station?.let { current ->
                            if (current.id == station.id) current.copy(favorited = serverValue) else current
                        }),
                        toast = if (serverValue) "Saved to favorites" else "Removed from favorites")
                }
                // Saves the favorites just written to state, so cache and UI hold the same list.
                _state.value.user?.let { cache.save(StationCache.favorites(it.id), _state.value.library.favorites) }
            } catch (e: ApiException) {
                if (e.isAuthError) {
                    prefs.lastUser = null; cache.clearFavorites()
                    _state.update { it.copy(user = null) }
                }
                toast(e.message)
            } catch (e: Exception) {
                toast(e.message)
            } finally { favoriteBusy.remove(station.id) }
        }
    }

    /*
     * Drives the chat screen and reactions to the app lifecycle through one immutable UiState held in
     * _state. Every change is a copy of the chat sub-state made inside update, so coroutines that
     * finish at the same time don't drop each other's fields. Each chat action sets a busy flag at
     * once, then calls RadioApi in viewModelScope. On success it stores the result; on failure it
     * clears the flag and records the exception message.
     */

    // ---- Chat ----
    fun loadConversations() {
        // Without a signed-in user no request is made and loading stays untouched.
        if (_state.value.user == null) {
            requestSignIn()
            return
        }
        // Clearing error here hides a stale failure as soon as a retry starts.
        _state.update { it.copy(chat = it.chat.copy(loading = true, error = null)) }
        viewModelScope.launch {
            try {
                val list = api.conversations()
                _state.update { it.copy(chat = it.chat.copy(conversations = list, loading = false)) }
            } catch (e: Exception) {
                _state.update { it.copy(chat = it.chat.copy(loading = false, error = e.message)) }
            }
        }
    }

    fun openChat(conversation: Conversation) {
        // The previous thread is emptied at once, so another friend's messages never show while
        // loading.
        _state.update { it.copy(chat = it.chat.copy(openWith = conversation, messages = emptyList(), messagesLoading = true)) }
        viewModelScope.launch {
            try {
                val list = api.messages(conversation.userId)
                // The matching conversation's unread count is zeroed locally instead of
                // re-fetched: a friend showing 3 unread shows 0 at once.
                _state.update {
                    it.copy(
                        chat = it.chat.copy(
                            messages = list, messagesLoading = false,
                            conversations = it.chat.conversations.map { c ->
                                if (c.userId == conversation.userId) c.copy(unread = 0) else c
                            }
                        )
                    )
                }
                try {
                    // Runs only after the thread is shown, and a failure keeps the local unread
                    // reset.
                    api.markMessagesRead(list.map { it.id })
                } catch (e: Throwable) { } // failures here are ignored
            } catch (e: Exception) {
                _state.update { it.copy(chat = it.chat.copy(messagesLoading = false, error = e.message)) }
            }
        }
    }

    /*
     * Deletes each message by id, one API call at a time, then reloads the conversation. If it is now
     * empty, the chat closes and the conversation list reloads. Any exception becomes a toast.
     */
    fun deleteMessages(ids: List<Int>) {
        // Captured before launching, so the thread reloaded is the one open when deletion began.
        val conversation = _state.value.chat.openWith ?: return
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                ids.forEach { api.deleteMessage(it) }
                val messages = api.messages(conversation.userId)
                if (messages.isEmpty()) {
                    // One id gives "Message deleted"; three give "3 messages deleted".
                    _state.update { it.copy(chat = it.chat.copy(openWith = null, messages = emptyList()), toast = if (ids.size == 1) "Message deleted" else "${ids.size} messages deleted") }
                    loadConversations()
                } else {
                    _state.update { it.copy(chat = it.chat.copy(messages = messages), toast = if (ids.size == 1) "Message deleted" else "${ids.size} messages deleted") }
                }
            } catch (e: Exception) {
                toast(e.message ?: "Message could not be deleted.")
            }
        }
    }

    fun deleteConversation() {
        // An empty thread gives an empty list, and deleteMessages then returns without a call.
        deleteMessages(_state.value.chat.messages.map { it.id })
    }

    fun closeChat() {
        // Conversations and error stay, so the list keeps its data.
        _state.update { it.copy(chat = it.chat.copy(openWith = null, messages = emptyList())) }
    }

    fun sendMessage(text: String) {
        val friend = _state.value.chat.openWith ?: return
        // Blank text is rejected, but the text sent is trimmed: "  hi " goes out as "hi".
        if (text.isBlank()) return
        _state.update { it.copy(chat = it.chat.copy(sending = true)) }
        viewModelScope.launch {
            try {
                api.sendMessage(friend.userId, text.trim())
                // The thread is re-fetched rather than appended locally, so it shows the server's
                // copy.
                val list = api.messages(friend.userId)
                _state.update { it.copy(chat = it.chat.copy(messages = list, sending = false)) }
            } catch (e: Exception) {
                // Failure goes to toast rather than chat.error, so the open thread stays on
                // screen.
                _state.update { it.copy(chat = it.chat.copy(sending = false), toast = e.message ?: "Message not sent.") }
            }
        }
    }

    // ---- Lifecycle ----
    fun onAppForeground() {
        val mc = controller
        if (mc == null || mc.isConnected == false) {
            // Detaching the listener and releasing the pending future before connectPlayer stops
            // the old connection from delivering events.
            mc?.removeListener(playerListener)
            controller = null
            playerGeneration++
            controllerFuture?.let { MediaController.releaseFuture(it) }
            controllerFuture = null
            connectPlayer()
        } else {
            // A live controller only needs its state pulled back into the UI.
            syncPlayer()
        }
        // Clear any leftover busy flags so the buttons re-enable.
        if (_state.value.authBusy || _state.value.googleBusy) {
            _state.update { it.copy(authBusy = false, googleBusy = false) }
        }
        // Retry a session restore that failed earlier.
        if (restoreFailed) {
            restoreSession()
        }
    }

    fun onAppBackground() {
        // Clears the same busy flags as onAppForeground, and skips the update when neither is set.
        if (_state.value.authBusy || _state.value.googleBusy) {
            _state.update { it.copy(authBusy = false, googleBusy = false) }
        }
    }

    /*
     * Holds all screen state in one StateFlow that each action replaces with an updated copy, so the
     * UI only ever observes complete snapshots. Network work runs in viewModelScope, and each action
     * sets a busy or loading flag first so repeated taps are dropped while a request is in flight.
     * Prefs keeps the last signed-in user.
     */

    // ---- contact / about -------------------------------------------------------

    /** Fetches the live station total for the About screen; a failed or empty result shows none. */
    fun loadAbout() {
        // Ignores the call while a fetch is already running, so only one request is in flight.
        if (_state.value.about.loading) return
        _state.update { it.copy(about = it.about.copy(loading = true)) }
        viewModelScope.launch {
            val total = try {
                // Only the total is needed, so a single result is requested.
                api.search(limit = 1).total.takeIf { it > 0 }
            } catch (_: Throwable) { null }
            _state.update { it.copy(about = AboutState(total, false)) }
        }
    }

    /** Opens the registration form. */
    fun requestRegister() = _state.update { it.copy(authError = null, registerPrompt = true) }

    /**
     * Clears the error so an old message does not reappear when the form next opens.
     */
    fun dismissRegister() = _state.update { it.copy(authError = null, registerPrompt = false) }

    /** Registers a new account and signs in. */
    fun register(username: String, email: String, password: String, confirm: String) {
        val errors = Validation.registration(username, email, password, confirm)
        // Validation runs before the busy check, and only the first error is shown.
        if (errors.isNotEmpty()) { _state.update { it.copy(authError = errors.first()) }; return }
        if (_state.value.authBusy) return
        _state.update { it.copy(authBusy = true, authError = null) }
        viewModelScope.launch {
            try {
                api.register(username, email, password, confirm)
                // A failed profile fetch still completes the registration, just without a user.
                val user = runCatching { api.me() }.getOrNull()
                if (user != null) prefs.lastUser = user
                _state.update {
                    it.copy(
                        authBusy = false,
                        registerPrompt = false,
                        user = user,
                        authPrompt = false,
                        library = LibraryState(),
                    )
                }
                // The library was reset above, so favorites are reloaded for the new account.
                loadFavorites(force = true)
                // Falls back to the trimmed typed name when the profile fetch failed.
                toast("Welcome, ${user?.username ?: username.trim()}!")
            } catch (e: Exception) {
                _state.update { it.copy(authBusy = false, authError = e.message ?: "Registration failed.") }
            }
        }
    }

    fun sendContact(name: String, email: String, subject: String, message: String) {
        val errors = Validation.contact(name, email, subject, message)
        // Contact validation errors go to a toast rather than into state.
        if (errors.isNotEmpty()) { toast(errors.first()); return }
        if (_state.value.contact.busy) return
        _state.update { it.copy(contact = it.contact.copy(busy = true, error = null)) }
        viewModelScope.launch {
            try {
                val success = api.sendContact(name, email, subject, message)
                // A fresh ContactState clears busy and error, keeping only the result.
                _state.update { it.copy(contact = ContactState(sentMessage = success)) }
            } catch (e: Exception) {
                // Keeps the existing contact fields and turns busy off, so the user can retry.
                _state.update { it.copy(contact = it.contact.copy(busy = false, error = e.message ?: "Message could not be sent.")) }
            }
        }
    }

    fun resetContact() = _state.update { it.copy(contact = ContactState()) }

    /*
     * Keeps the radio screen's state in one StateFlow that the UI observes, and turns user actions
     * into state changes, preference writes and background coroutines. Every change shown replaces the
     * UiState through _state.update with copies, so observers always see a complete snapshot. Updates
     * run as check, then install or dismiss, and flags inside the update substate keep those runs from
     * overlapping. Connectivity callbacks flip the offline flag and, on recovery, reload the lists and
     * retry a failed session restore. onCleared cancels the jobs, unregisters the network callback and
     * releases the media controller future.
     */

    /** Asks the server for the latest version; [manual] reports the outcome in a toast. */
    fun checkForUpdate(manual: Boolean) {
        // A check already in flight wins, and a manual tap during it is dropped without a toast.
        if (_state.value.update.checking) return
        _state.update { it.copy(update = it.update.copy(checking = true)) }
        viewModelScope.launch {
            val remote = UpdateChecker.fetch()
            // A server version at or below ours must never show "update available".
            val newer = if (UpdateChecker.isNewer(remote, BUILD_VERSION_CODE)) remote else null
            // Example: if the server offers version 42 and dismissedVersion is 42, show is null
            // and the banner stays hidden, though a manual check still toasts "Version … is
            // available."
            val show = newer?.takeUnless { it.versionCode == _state.value.update.dismissedVersion }
            _state.update { it.copy(update = it.update.copy(available = show, checking = false)) }
            // The branches run in order, so an unreachable server is told apart from being up to
            // date.
            if (manual) toast(
                when {
                    remote == null -> "Couldn't reach the update server. Try again later."
                    newer == null -> "You're on the latest version ($BUILD_VERSION_NAME)."
                    show == null -> "Version ${newer.versionName} is available."
                    else -> "Update available: ${newer.versionName}"
                },
            )
        }
    }

    /**
     * Downloads the available update and hands it to the system installer,
     * asking for the install permission first when it is missing.
     */
    fun installUpdate() {
        val version = _state.value.update.available ?: return
        // A second tap while a download runs does nothing.
        if (_state.value.update.downloading) return
        val installer = UpdateInstaller(getApplication())
        // The permission check comes before the downloading flag is set, so bailing out never
        // leaves the flag stuck on.
        if (!installer.canInstall()) {
            installer.openInstallPermission()
            toast("Allow installs from WeldeRel Radio, then tap Update again.")
            return
        }
        _state.update { it.copy(update = it.update.copy(downloading = true, error = null)) }
        viewModelScope.launch {
            val result = installer.downloadApk(version)
            // The flag is cleared before the result is examined, on both success and failure.
            _state.update { it.copy(update = it.update.copy(downloading = false)) }
            result.onFailure { e ->
                toast("Download failed: ${e.message ?: "try again"}")
            }.onSuccess { apk ->
                if (!installer.launchInstaller(apk)) toast("Couldn't open the installer. Try again.")
            }
        }
    }

    /** Hide the banner until a still-newer version ships. */
    fun dismissUpdate() {
        val v = _state.value.update.available ?: return
        // The dismissed version lives only in the in-memory state here, and check compares it by
        // exact versionCode.
        _state.update { it.copy(update = it.update.copy(available = null, dismissedVersion = v.versionCode)) }
    }

    /** Tracks connectivity so the UI can show an offline state. */
    private fun watchNetwork() {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java) ?: return
        // Sets the starting value right away, since the callback only reports later changes.
        _state.update { it.copy(offline = !isOnline(cm)) }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Read before the update, so lists reload only on an offline-to-online change, not
                // every time another network appears.
                val wasOffline = _state.value.offline
                _state.update { it.copy(offline = false) }
                // Coming back online reloads what failed while offline.
                if (wasOffline) {
                    loadDiscover()
                    loadPopular()
                    // A failed session restore is retried once the network returns.
                    if (restoreFailed) restoreSession()
                }
            }

            override fun onLost(network: Network) {
                // Only call it offline if nothing else is carrying us.
                if (!isOnline(cm)) _state.update { it.copy(offline = true) }
            }
        }
        // Kept before registering so onCleared can unregister it.
        networkCallback = callback
        // A failed registration is ignored.
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
            )
        }
    }

    private fun isOnline(cm: ConnectivityManager): Boolean {
        // With no active network or no capabilities for it, the device counts as offline.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** True when the active network has internet access but is metered. */
    private fun isMetered(cm: ConnectivityManager): Boolean {
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        // Example: a network with internet but without NOT_METERED returns true, while an
        // unmetered Wi-Fi returns false.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Reloads the lists and retries the session restore or the favorites. */
    fun retry() {
        loadDiscover()
        loadPopular()
        // A failed restore takes priority; favorites are force-reloaded only when no restore
        // failed and a user is set.
        if (restoreFailed) {
            restoreSession()
        } else if (_state.value.user != null) {
            loadFavorites(force = true)
        }
    }

    /**
     * Stores the alarm, falling back to the current or last station when none
     * is chosen, then schedules or cancels it with Android.
     */
    fun saveAlarm(alarm: AlarmSettings) {
        // The station comes from the alarm itself, then the player, then the last played one; if
        // all are null, the alarm is cancelled even when enabled.
        val station = alarm.station
            ?: _state.value.player.station
            ?: prefs.lastStation
        val stored = alarm.copy(station = station)
        // Persisted first, then mirrored in the state the UI sees.
        prefs.alarm = stored
        _state.update { it.copy(alarm = stored) }
        val app = getApplication<Application>()
        // Scheduling needs both the enabled flag and a station; anything else cancels.
        if (stored.enabled && stored.station != null) {
            AlarmScheduler.schedule(app, stored)
        } else {
            AlarmScheduler.cancel(app)
        }
    }

    private fun refreshAlarm() {
        val stored = prefs.alarm
        _state.update { it.copy(alarm = stored) }
        // Re-registers a stored, enabled alarm so it stays scheduled.
        if (stored.enabled && stored.station != null) {
            // A disabled or stationless stored alarm is left untouched here rather than cancelled.
            AlarmScheduler.schedule(getApplication(), stored)
        }
    }

    /** Asks the UI to switch to the given tab. */
    fun requestTab(tab: String) {
        // The token grows on every request, so asking for the same tab twice (tokens 1 then 2)
        // still reads as a new request.
        _state.update { it.copy(tabRequest = tab, tabRequestToken = it.tabRequestToken + 1) }
    }

    /**
     * Clears only the tab; the token keeps counting.
     */
    fun consumeTabRequest() = _state.update { it.copy(tabRequest = null) }

    /** Handles an app shortcut by its id. */
    fun handleShortcut(id: String?) = when (id) {
        "recent" -> requestTab("library_recent")
        "favorites" -> requestTab("library_saved")
        "resume" -> resume()
        else -> Unit
    }

    private fun resume() {
        // Prefers the station in the player, then the last one saved in prefs.
        val station = _state.value.player.station ?: prefs.lastStation
        if (station == null) {
            toast("Play a station once, then this shortcut resumes it.")
            return
        }
        // Playback starts only when stopped, but the player is opened either way by bumping the
        // token.
        if (!_state.value.player.playing) play(station)
        _state.update { it.copy(openPlayerToken = it.openPlayerToken + 1) }
    }

    /** Opens Browse filtered by the station's first tag. */
    fun findSimilar(station: Station) {
        // Only the first genre is used; a station with none gets a toast instead of a search.
        val tag = station.genres.firstOrNull()
        if (tag == null) {
            toast("This station has no tags to match.")
            return
        }
        browse(tag = tag)
        requestTab("browse")
    }

    fun setThemeMode(mode: ThemeMode) {
        prefs.themeMode = mode
        _state.update { it.copy(themeMode = mode) }
    }

    fun consumeToast() = _state.update { it.copy(toast = null) }

    private fun toast(message: String?) {
        // Null or blank messages are dropped, so any toast still pending stays.
        if (!message.isNullOrBlank()) _state.update { it.copy(toast = message) }
    }

    override fun onCleared() {
        // Cancels the coroutines first, then detaches the system callback and the player.
        heartbeatJob?.cancel()
        sleepJob?.cancel()
        nowPlayingJob?.cancel()
        networkCallback?.let {
            // Unregistering failures are swallowed so teardown always reaches super.onCleared.
            runCatching {
                getApplication<Application>().getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
        // The listener is removed before the reference is dropped, then releaseFuture releases the
        // controller connection.
        controller?.removeListener(playerListener)
        controller = null
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onCleared()
    }
}
