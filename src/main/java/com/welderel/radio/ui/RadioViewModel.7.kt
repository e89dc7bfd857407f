/*
 * Keeps one UiState flow that every screen reads, changed only by copy-and-update on _state.
 * Actions launch coroutines in viewModelScope that call RadioApi, mirror results into StationCache
 * keyed by user id, and on an auth error clear Prefs.lastUser and cached favorites. favoriteBusy
 * keeps overlapping taps on one station to a single request.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderel.radio.data.ApiException
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val api = RadioApi(application)
    private val prefs = Prefs(application)
    private val cache = StationCache(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Station ids with a toggle request in flight; add returns false for a duplicate, so a repeat
     * tap is dropped until the finally block removes the id.
     */
    private val favoriteBusy = mutableSetOf<Int>()

    fun clearHistory() {
        viewModelScope.launch {
            val signedIn = _state.value.user != null
            // Server history is cleared only when signed in, and runCatching swallows a failure so
            // local cache and state are still cleared.
            if (signedIn) runCatching { api.clearRecent() }
            cache.clear("recent")
            _state.update { it.copy(recent = emptyList(), message = "Listening history cleared") }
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
                if (e.isAuthError()) {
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
            if (it.id == s.id) it.copy(isFavorite = value) else it
        }

        viewModelScope.launch {
            try {
                // The server's returned value, not a local flip, decides the new flag everywhere
                // below.
                val serverValue = api.toggleFavorite(station.id)
                _state.update {
                    // Removing the id first keeps favorites free of duplicates; when serverValue
                    // is true the station goes to the front, so toggling A in [B, A] gives [A, B].
                    val remote = it.library.favorites.filterNot { f -> f.id == station.id }
                    val favorites = if (serverValue) {
                        listOf(station.copy(isFavorite = true)) + remote
                    } else remote
                    it.copy(
                        discover = marked(it.discover, station, serverValue),
                        recent = marked(it.recent, station, serverValue),
                        browser = it.browser.copy(
                            stations = marked(it.browser.stations, station, serverValue)),
                        library = it.library.copy(favorites = favorites),
                        queue = marked(it.queue, station, serverValue),
                        player = it.player.copy(station = it.player.station?.let { current ->
                            if (current.id == station.id) current.copy(isFavorite = serverValue) else current
                        }),
                        message = if (serverValue) "Saved to favorites" else "Removed from favorites")
                }
                // Saves the favorites just written to state, so cache and UI hold the same list.
                _state.value.user?.let { cache.save(StationCache.favorites(it.id), _state.value.library.favorites) }
            } catch (e: ApiException) {
                if (e.isAuthError()) {
                    prefs.lastUser = null; cache.clearFavorites()
                    _state.update { it.copy(user = null) }
                }
                toast(e.message)
            } catch (e: Exception) {
                toast(e.message)
            } finally { favoriteBusy.remove(station.id) }
        }
    }

}
