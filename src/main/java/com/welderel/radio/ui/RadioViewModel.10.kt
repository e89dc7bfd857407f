/*
 * Keeps the radio screen's state in one StateFlow that the UI observes, and turns user actions
 * into state changes, preference writes and background coroutines. Every change shown replaces the
 * UiState through _state.update with copies, so observers always see a complete snapshot. Updates
 * run as check, then install or dismiss, and flags inside the update substate keep those runs from
 * overlapping. Connectivity callbacks flip the offline flag and, on recovery, reload the lists and
 * retry a failed session restore. onCleared cancels the jobs, unregisters the network callback and
 * releases the media controller future.
 */
package com.welderel.radio.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.welderel.radio.BuildConfig
import com.welderel.radio.alarm.AlarmScheduler
import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.Station
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.data.UpdateChecker
import com.welderel.radio.data.UpdateInstaller
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = Prefs(application)

    private val _state = MutableStateFlow(UiState())
    /**
     * Read-only view of _state for the UI, so only this class can change it.
     */
    val state: StateFlow<UiState> = _state

    /**
     * The pending controller connection and the connected controller; onCleared releases both.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var nowPlayingJob: Job? = null
    private var heartbeatJob: Job? = null
    private var sleepJob: Job? = null
    /**
     * retry and the network callback read this to choose a session restore over reloading
     * favorites.
     */
    private var restoreFailed = false // set when restoring the session failed
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val playerListener = object : Player.Listener {}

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
        _state.update { it.copy(requestedTab = tab, tabRequestToken = it.tabRequestToken + 1) }
    }

    /**
     * Clears only the tab; the token keeps counting.
     */
    fun consumeTabRequest() = _state.update { it.copy(requestedTab = null) }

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
        browse(genre = tag)
        requestTab("browse")
    }

    fun setThemeMode(mode: ThemeMode) {
        prefs.themeMode = mode
        _state.update { it.copy(themeMode = mode) }
    }

    fun consumeToast() = _state.update { it.copy(toastMessage = null) }

    private fun toast(message: String?) {
        // Null or blank messages are dropped, so any toast still pending stays.
        if (!message.isNullOrBlank()) _state.update { it.copy(toastMessage = message) }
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

    private companion object {
        /**
         * Read once from BuildConfig and compared against the server's versionCode in
         * checkForUpdate.
         */
        val BUILD_VERSION_CODE: Int = BuildConfig.VERSION_CODE
        val BUILD_VERSION_NAME: String = BuildConfig.VERSION_NAME
    }
}
