/*
 * The You tab: the account list inside the screen frame, wired to the view model, plus the
 * sleep-at clock picker its "At…" chip opens. Opening other screens (about, contact, web pages,
 * the profile and password sheets) is left to the caller.
 */
package com.welderel.radio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.welderel.radio.ui.AlarmSaver
import com.welderel.radio.ui.LogoutRef
import com.welderel.radio.ui.MobileDataSetter
import com.welderel.radio.ui.RadioViewModel
import com.welderel.radio.ui.RegisterRequester
import com.welderel.radio.ui.ScreenFrame
import com.welderel.radio.ui.SleepAtSetter
import com.welderel.radio.ui.SleepTimerSetter
import com.welderel.radio.ui.ThemeModeSetter
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.rememberLayout
import java.util.Calendar

@Composable
fun AccountScreen(
    state: UiState,
    viewModel: RadioViewModel,
    onEditProfile: () -> Unit,
    onChangePassword: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
) {
    val layout = rememberLayout()
    val pickSleepAt = remember { mutableStateOf(false) }
    // The alarm can play any station the user has met: saved ones first, then recent and popular.
    val alarmStations = remember(state.library.favorites, state.recent, state.popular) {
        (state.library.favorites + state.recent + state.popular).distinctBy { it.id }
    }
    ScreenFrame(layout.contentMax) {
        AccountScreenFrameContent(
            layout = layout,
            user = state.user,
            onSignIn = viewModel::requestSignIn,
            onEditProfile = onEditProfile,
            state = state,
            alarmStations = alarmStations,
            onAlarm = AlarmSaver(viewModel),
            onTheme = ThemeModeSetter(viewModel),
            onSleep = SleepTimerSetter(viewModel),
            onMobileData = MobileDataSetter(viewModel),
            onChangePassword = onChangePassword,
            onCheckUpdate = { viewModel.checkForUpdate(manual = true) },
            onOpenAbout = onOpenAbout,
            onOpenContact = onOpenContact,
            onRegister = RegisterRequester(viewModel),
            onOpenWeb = onOpenWeb,
            onSignOut = LogoutRef(viewModel),
            pickSleepAtState = pickSleepAt,
        )
    }
    if (pickSleepAt.value) {
        val sleepAt = SleepAtSetter(viewModel)
        SleepAtDialog(onDismiss = { pickSleepAt.value = false }) { minutes, label ->
            pickSleepAt.value = false
            sleepAt(minutes, label)
        }
    }
}

/**
 * Picks a clock time to stop playback at. [onPick] gets the minutes from now until the next time
 * the clock shows it (a full day when it is the current minute) and its "HH:mm" label.
 */
@Composable
fun SleepAtDialog(onDismiss: () -> Unit, onPick: (Int, String) -> Unit) {
    val now = remember { Calendar.getInstance() }
    val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    ClockDialog("Stop playing at", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0, onDismiss) { hour, minute ->
        val ahead = (hour * 60 + minute - nowMinutes + 1440) % 1440
        onPick(if (ahead == 0) 1440 else ahead, String.format("%02d:%02d", hour, minute))
    }
}
