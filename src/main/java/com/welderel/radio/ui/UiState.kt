/*
 * Holds the app's whole screen state as one immutable value. Every field is a val with a default,
 * so a bare UiState() is already a complete first state, and any change means building a new
 * instance, usually through the data class copy(). Related fields are grouped into nested state
 * types such as player, chat and library, while flat busy and error pairs cover the auth, profile,
 * password and forgot-password actions.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.Country
import com.welderel.radio.data.Language
import com.welderel.radio.data.ListeningStats
import com.welderel.radio.data.Station
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.data.User

/**
 * Only discoverLoading starts out true, so the first state already reports discover as loading
 * before any result or error arrives. Null in the error strings, toast, sleepMinutes and
 * pendingMobilePlay means there is nothing to show or nothing pending.
 */
data class UiState(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val user: User? = null,
    val authBusy: Boolean = false,
    val googleBusy: Boolean = false,
    val googleError: String? = null,
    val authError: String? = null,
    val authPrompt: Boolean = false,

    val discover: List<Station> = emptyList(),
    val discoverLoading: Boolean = true,
    val discoverError: String? = null,
    val recent: List<Station> = emptyList(),
    val popular: List<Station> = emptyList(),
    val stats: ListeningStats = ListeningStats(),
    val recentQueries: List<String> = emptyList(),
    val offline: Boolean = false,

    val library: LibraryState = LibraryState(),
    val browser: BrowserState = BrowserState(),
    val countries: List<Country> = emptyList(),
    val languages: List<Language> = emptyList(),
    val chat: ChatState = ChatState(),
    val player: PlayerState = PlayerState(),
    val queue: List<Station> = emptyList(),
    val sleepMinutes: Int? = null,
    val sleepLabel: String? = null,
    val similar: SimilarState = SimilarState(),
    val allowMobileData: Boolean = true,
    val pendingMobilePlay: PendingPlay? = null,
    val profileBusy: Boolean = false,
    val profileError: String? = null,
    val passwordBusy: Boolean = false,
    val passwordError: String? = null,
    // Forgot-password dialog.
    val forgotPrompt: Boolean = false,
    val forgotBusy: Boolean = false,
    val forgotError: String? = null,
    val forgotMessage: String? = null,

    val update: UpdateState = UpdateState(),
    val registerPrompt: Boolean = false,
    val contact: ContactState = ContactState(),
    val about: AboutState = AboutState(),
    val alarm: AlarmSettings = AlarmSettings(),

    // Counter bumped to request opening the player; each new value is one
    // discrete request.
    val openPlayerToken: Int = 0,

    // Programmatic tab switch, tagged with a token so requesting the same tab
    // again still changes the state.
    val tabRequest: String? = null,
    val tabRequestToken: Int = 0,

    val toast: String? = null,
)
