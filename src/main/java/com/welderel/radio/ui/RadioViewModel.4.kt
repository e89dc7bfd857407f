/*
 * Keeps the radio screen's whole UI state in one StateFlow and drives station browsing and sign-in
 * through RadioApi, StationCache and Prefs. browse merges filter arguments into the current
 * BrowserState, publishes a loading state, then fetches a page on viewModelScope and writes the
 * results or an error back. restoreSession asks readSession for the signed-in user and either
 * signs out locally or shows cached favorites before refreshing them. login checks its input,
 * calls the API and updates the user and dialog state.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderel.radio.data.ApiException
import com.welderel.radio.data.Country
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.StationCache
import com.welderel.radio.data.User
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {
    private val cache = StationCache(application)
    private val prefs = Prefs(application)
    private val api = RadioApi(application, cache)

    private val _state = MutableStateFlow(UiState())
    @Suppress("unused")
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var restoreFailed = false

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
                    country = next.country?.code.orEmpty(),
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
                it.copy(user = user, library = LibraryState(stations = cachedFavorites))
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
        // Clears the earlier info and error messages so the dialog shows only this attempt's
        // result.
        _state.update { it.copy(authLoading = true, authInfo = null, authError = null) }
        viewModelScope.launch {
            try {
                val user = api.login(identifier, password)
                prefs.lastUser = user
                _state.update {
                    it.copy(
                        user = user,
                        authLoading = false,
                        showAuthDialog = false,
                        snackbar = "Welcome back, ${user.username}",
                    )
                }
                // onSuccess runs after the state already holds the user and the dialog is closed.
                onSuccess()
                loadFavorites()
            } catch (e: Exception) {
                _state.update {
                    it.copy(authLoading = false, authError = e.message ?: "Sign-in failed.")
                }
            }
        }
    }

}
