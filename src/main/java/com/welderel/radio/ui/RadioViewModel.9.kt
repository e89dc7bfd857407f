/*
 * Holds all screen state in one StateFlow that each action replaces with an updated copy, so the
 * UI only ever observes complete snapshots. Network work runs in viewModelScope, and each action
 * sets a busy or loading flag first so repeated taps are dropped while a request is in flight.
 * Prefs supplies the server address and keeps the last signed-in user.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.Validation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = Prefs(application)
    /**
     * The base URL is read once, when the view model is constructed.
     */
    private val api = RadioApi(prefs.baseUrl)

    private val _state = MutableStateFlow(UiState())
    /**
     * Read-only view for the UI; every change goes through update on _state.
     */
    val state: StateFlow<UiState> = _state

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
    fun requestRegister() = _state.update { it.copy(notice = null, error = null, showRegister = true) }

    /**
     * Clears notice and error so an old message does not reappear when the form next opens.
     */
    fun dismissRegister() = _state.update { it.copy(notice = null, error = null, showRegister = false) }

    /** Registers a new account and signs in. */
    fun register(username: String, email: String, password: String, confirm: String) {
        val errors = Validation.registration(username, email, password, confirm)
        // Validation runs before the busy check, and only the first error is shown.
        if (errors.isNotEmpty()) { _state.update { it.copy(error = errors.first()) }; return }
        if (_state.value.authBusy) return
        _state.update { it.copy(authBusy = true, notice = null, error = null) }
        viewModelScope.launch {
            try {
                api.register(username, email, password, confirm)
                // A failed profile fetch still completes the registration, just without a user.
                val user = runCatching { api.me() }.getOrNull()
                if (user != null) prefs.setLastUser(user)
                _state.update {
                    it.copy(
                        authBusy = false,
                        showRegister = false,
                        user = user,
                        showLogin = false,
                        library = LibraryState(),
                    )
                }
                // The library was reset above, so favorites are reloaded for the new account.
                loadFavorites(force = true)
                // Falls back to the trimmed typed name when the profile fetch failed.
                toast("Welcome, ${user?.username ?: username.trim()}!")
            } catch (e: Exception) {
                _state.update { it.copy(authBusy = false, error = e.message ?: "Registration failed.") }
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
                _state.update { it.copy(contact = ContactState(success = success)) }
            } catch (e: Exception) {
                // Keeps the existing contact fields and turns busy off, so the user can retry.
                _state.update { it.copy(contact = it.contact.copy(busy = false, error = e.message ?: "Message could not be sent.")) }
            }
        }
    }

    fun resetContact() = _state.update { it.copy(contact = ContactState()) }

}
