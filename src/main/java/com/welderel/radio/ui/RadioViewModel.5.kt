/*
 * Manages the UI state for account actions: signing out, Google sign-in, the sign-in sheet and
 * profile edits. Every method writes into one MutableStateFlow of UiState, which is exposed
 * read-only as state. Each write copies the current value, so fields a method does not touch keep
 * their values. Network work runs in viewModelScope, and a busy flag is set before launching so
 * that a repeat call returns early. The social sign-in status is fetched once and reused for later
 * Google attempts.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderel.radio.data.GoogleSignIn
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.SocialStatus
import com.welderel.radio.data.StationCache
import com.welderel.radio.data.Validation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(
    app: Application,
    private val api: RadioApi = RadioApi(),
    private val prefs: Prefs = Prefs(app),
    private val cache: StationCache = StationCache(app),
) : AndroidViewModel(app) {

    /**
     * The initial state comes from Prefs, so favorites, the last user and the user agent appear
     * before any network call; a missing user agent becomes an empty string.
     */
    private val _state = MutableStateFlow(UiState(
        favorites = prefs.favorites(),
        user = prefs.lastUser(),
        userAgent = prefs.userAgent().orEmpty()))
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * This is set only after a fetch succeeds, so a failed fetch leaves it null and the next
     * attempt fetches again.
     */
    private var socialStatus: SocialStatus? = null  // cached for the session

    fun logout() {
        viewModelScope.launch {
            // The prefs, the cache and the state are reset only after api.logout returns.
            api.logout()
            prefs.setLastUser(null)
            cache.clearFavorites()
            // Library and chat go back to their default, empty states so nothing from the
            // signed-out user remains.
            _state.update { it.copy(user = null, showSignIn = false,
                library = LibraryState(), chat = ChatState(), notice = "Signed out") }
        }
    }

    /** Get a Google ID token and exchange it for a signed-in user.
     *  Cancel ends quietly; no account or an unavailable provider
     *  resolve to a message pointing at username+password. */
    fun signInWithGoogle(context: android.content.Context) {
        // googleBusy is set before the launch, so a second tap while a request is running returns
        // here.
        if (_state.value.googleBusy) return
        _state.update { it.copy(googleBusy = true, authFailure = null, loginError = null) }
        viewModelScope.launch {
            // Fetch the social sign-in status once and keep it for the session.
            val status = runCatching { socialStatus ?: api.socialStatus().also { socialStatus = it } }
                .getOrElse { e ->
                    _state.update { it.copy(googleBusy = false, authFailure = authFailureMessage(e)) }
                    return@launch
                }
            if (!status.googleEnabled) {
                _state.update { it.copy(googleBusy = false,
                    authFailure = "Google sign-in isn't available right now. Use your username and password.") }
                return@launch
            }
            // Every branch clears googleBusy; Cancelled is the only outcome that sets no message.
            when (val r = GoogleSignIn.requestToken(context, status.googleClientId)) {
                is GoogleSignIn.Token -> runCatching {
                    // If the token exchange throws, the steps after it in this block are skipped
                    // and onFailure shows the error instead.
                    val u = api.loginWithGoogle(r.idToken)
                    prefs.setLastUser(u)
                    _state.update { it.copy(googleBusy = false, showSignIn = false, user = u,
                        authFailure = null, signInNudge = false, notice = "Signed in as ${u.username}") }
                    loadFavorites()
                }
                    .onFailure { e -> _state.update { it.copy(googleBusy = false, authFailure = authFailureMessage(e)) } }
                GoogleSignIn.Cancelled -> _state.update { it.copy(googleBusy = false) }   // quiet no-op
                GoogleSignIn.NoAccount -> _state.update { it.copy(googleBusy = false,
                    authFailure = "No Google account on this device. Add one in Settings, or sign in with your username and password.") }
                GoogleSignIn.Unavailable -> _state.update { it.copy(googleBusy = false,
                    authFailure = "Google sign-in isn't available on this device. Use your username and password.") }
            }
        }
    }

    /** Open the sign-in sheet. */
    fun requestSignIn() {
        // Old errors are cleared so the sheet opens without a stale message.
        _state.update { it.copy(showSignIn = true, authFailure = null, loginError = null) }
    }

    fun dismissSignIn() = _state.update { it.copy(showSignIn = false, authFailure = null, loginError = null) }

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
                    it.copy(profileBusy = false, notice = "Profile updated",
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

}
