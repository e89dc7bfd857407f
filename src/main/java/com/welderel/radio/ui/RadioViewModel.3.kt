/*
 * Fetches radio station lists from RadioApi in viewModelScope coroutines, saves successful results
 * to StationCache under fixed keys, and merges them into one UiState held in a MutableStateFlow.
 * Each loader runs on its own and changes only its own fields through update, so calls may overlap
 * in any order. Failures do not propagate: they are caught and either set the error and offline
 * flags or leave the old state in place.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderel.radio.data.ApiException
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.StationCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val api = RadioApi()
    private val cache = StationCache(application)

    /**
     * update applies each copy lambda atomically and retries on conflict, so overlapping loaders
     * keep the fields the others wrote.
     */
    private val _state = MutableStateFlow(UiState())

    fun loadDiscover() {
        // The spinner only shows while there is nothing on screen yet.
        _state.update { it.copy(loading = it.discover.isEmpty(), error = null) }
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
                        loading = false,
                        recent = recent?.stations ?: it.recent,
                        stats = recent?.stats ?: it.stats,
                        offline = false,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        // Keep already shown stations quietly instead of replacing them with an error.
                        error = if (it.discover.isEmpty()) e.message ?: "Could not load stations." else null,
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

}
