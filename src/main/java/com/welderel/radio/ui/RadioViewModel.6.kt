/*
 * Keeps the radio screen's UI state in one StateFlow and runs account and station network calls
 * through RadioApi on viewModelScope. Each action first writes a busy or loading flag into the
 * state. It then launches a coroutine whose success or failure writes the result back, so the
 * screen only observes state and never calls the API itself. Password changes and reset requests
 * will not start while their own busy flag is set. Similar-station results are tagged with the
 * station id, so late replies for another station are ignored.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderel.radio.data.RadioApi
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationReport
import com.welderel.radio.data.Validation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {
    private val api = RadioApi(application.photoCacheContext())
    /**
     * Only this class writes the state. Every change goes through update, so writes from several
     * coroutines build on the latest value instead of overwriting each other.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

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
                            passwordToastMessage = message,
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
                showForgotPassword = true,
                forgotBusy = false,
                forgotError = null,
                forgotToastMessage = null,
            )
        }
    }

    /**
     * Closing clears the same fields, so a reply shown earlier does not linger in the state.
     */
    fun dismissForgotPassword() {
        _state.update {
            it.copy(
                showForgotPassword = false,
                forgotBusy = false,
                forgotError = null,
                forgotToastMessage = null,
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
                    forgotToastMessage = null,
                )
            }
            viewModelScope.launch {
                try {
                    val message = api.requestPasswordReset(email)
                    _state.update {
                        it.copy(
                            forgotBusy = false,
                            forgotToastMessage = message,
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
}
