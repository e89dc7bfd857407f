/*
 * Lays out the account screen as one lazy vertical list. It starts with a header, an account
 * summary and an optional stats card, then shows labelled sections that each hold a single card.
 * The function holds no data: it passes `state`, `user`, the callbacks and the caller-owned
 * `pickSleepAtState` down to the item composables. The order of the `item` calls is the order on
 * screen.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.Station
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.data.User
import com.welderel.radio.ui.LayoutMetrics
import com.welderel.radio.ui.UiState

/**
 * Scrollable content of the account screen, shown inside the screen frame.
 */
@Composable
internal fun BoxScope.AccountScreenFrameContent(
    layout: LayoutMetrics,
    user: User?,
    onSignIn: () -> Unit,
    onEditProfile: () -> Unit,
    state: UiState,
    alarmStations: List<Station>,
    onAlarm: (AlarmSettings) -> Unit,
    onTheme: (ThemeMode) -> Unit,
    onSleep: (Int?) -> Unit,
    onMobileData: (Boolean) -> Unit,
    onChangePassword: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenContact: () -> Unit,
    onRegister: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
    onSignOut: () -> Unit,
    pickSleepAtState: MutableState<Boolean>
) {
    // The side padding follows the layout gutter, with 12dp at the top and 28dp at the bottom. The
    // 10dp gap applies between every pair of items, including a section label and its card.
    LazyColumn(
        contentPadding = PaddingValues(start = layout.gutter, end = layout.gutter,
            top = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { ScreenHeader("Account", "Profile, alerts & links") }
        // `onEditProfile` goes to both this summary item and the app-info card, so both open the
        // same profile editor.
        item { ProfileCardItem(user, onSignIn, onEditProfile) }
        // The stats card is left out while `state.stats` counts no plays.
        if (!state.stats.isBlank()) item { ListeningCardItem(state) }
        item { SectionLabel("Alarm") }
        item { AlarmCardItem(state, alarmStations, onAlarm) }
        item { SectionLabel("Appearance") }
        item { ThemeItem(state, onTheme) }
        item { SectionLabel("Sleep timer") }
        // The sleep picker flag is a `MutableState` owned by the caller, so the item reads and
        // writes the same value the caller sees.
        item { SleepTimerItem(state, onSleep, pickSleepAtState) }
        item { SectionLabel("Streaming") }
        item { MobileDataItem(state, onMobileData) }
        item { SectionLabel("App info") }
        item { AppInfoCardItem(user, onEditProfile, onChangePassword, onCheckUpdate, onOpenAbout, onOpenContact, onRegister, onOpenWeb, onSignOut) }
        item { VersionFooterItem() }
    }
}
