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
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.welderel.radio.RadioApplication
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.data.NowPlaying
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.SocialStatus
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationCache
import com.welderel.radio.widget.RadioWidgetProvider
import com.welderel.radio.widget.RadioWidgetSquareProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns all app state, talks to the API, and drives the player.
 *
 * Playback is a two-way handshake with [RadioPlaybackService] via MediaController:
 * we send commands to the service, and the service's player state flows back
 * through a Listener into our UI state — so a notification pause and an in-app
 * pause can never disagree.
 */
class RadioViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {
        const val FADE_MS = 20_000L
        const val NOW_PLAYING_INTERVAL_MS = 30_000L
        const val TRACK_HISTORY_LIMIT = 10
        val BUILD_VERSION_CODE = 18
        val BUILD_VERSION_NAME = "2.8.1"
    }

    private val api: RadioApi = (app as RadioApplication).api
    private val prefs = Prefs(app)
    private val cache = StationCache(app)

    /**
     * Cached lists are read synchronously at construction; isInitialLoading below is true only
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

    private val _state = MutableStateFlow(
        UiState(
            themeMode = prefs.themeMode,
            cachedUser = savedUser,
            isInitialLoading = cachedDiscover.isEmpty(),
            discover = cachedDiscover,
            recent = cachedRecent,
            popular = cachedPopular,
            recentQueries = prefs.recentQueries,
            library = LibraryState(favorites = cachedFavorites),
            allowMobileData = prefs.allowMobileData,
            alarm = prefs.alarm,
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * A non-null controllerFuture means a connection was already requested; controller stays null
     * until that future completes successfully.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var nowPlayingJob: Job? = null
    private var heartbeatJob: Job? = null
    private var socialStatus: SocialStatus? = null
    private var sleepJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var restoreFailed = false
    /**
     * Counts automatic skips caused by stream errors; it is reset on STATE_READY and on every
     * user-started playNow, so the cap applies to consecutive failures.
     */
    private var autoSkips = 0
    /**
     * Each connectPlayer call bumps this, and a completion callback whose captured generation no
     * longer matches is ignored.
     */
    private var playerGeneration = 0

    // The first play can arrive before the MediaController exists. Park the
    // station and start it the moment the controller connects.
    private var pendingStation: Station? = null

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
        checkForUpdate()
    }

    /**
     * Attached only once the controller connects, so events before that point never reach UiState.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Any ready state clears the skip counter, so a station that once played does not
            // count toward the two-skip limit.
            if (player.playbackState == Player.STATE_READY) autoSkips = 0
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
                        isPlaying = false,
                        isLoading = false,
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
            // setting controller or attaching the listener.
            val connected = runCatching { future.get() }.getOrNull() ?: return@addListener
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
        // STATE_ENDED counts as no live stream, so isPlaying needs both playWhenReady and a
        // non-ended state; isLoading is true only while buffering with playWhenReady set.
        val hasStation = player.playbackState != Player.STATE_ENDED
        _state.update {
            it.copy(
                player = it.player.copy(
                    isPlaying = player.playWhenReady &&
                        hasStation,
                    isLoading = player.playbackState == Player.STATE_BUFFERING &&
                        player.playWhenReady,
                )
            )
        }
        // Persist the resume lane once per actual transition.
        val nowPlaying = _state.value.player.isPlaying
        // Prefs writes and widget refreshes happen only when the playing flag actually flips, not
        // on every player event.
        if (prefs.playing != nowPlaying) {
            prefs.playing = nowPlaying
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
                    it.copy(pendingMobilePlay = com.welderel.radio.ui.PendingPlay(station, list))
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
                player = PlayerState(station = station, isPlaying = true, isLoading = true),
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
        // is filled in, and isPlaying stays false.
        _state.update {
            if (it.player.station != null) it
            else it.copy(player = it.player.copy(station = station))
        }
    }

}
