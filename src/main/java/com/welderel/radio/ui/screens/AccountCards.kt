/*
 * The cards of the account screen: profile (or the guest's sign-in card), listening stats, the
 * wake-up alarm, mobile data, and the version footer. Each card is stateless apart from which
 * picker is open, and hands every change to its caller.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welderel.radio.BuildConfig
import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.ListeningStats
import com.welderel.radio.data.Station
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.tapScale

/**
 * Shared by every card in this file so their corners and flatCard outlines match; changing it
 * restyles the profile, stats, alarm and mobile-data cards together.
 */
private val CardShape = RoundedCornerShape(12.dp)

/** The signed-in user's card, or with no [name] the guest's invitation to sign in. */
@Composable
fun ProfileCard(
    name: String?,
    email: String?,
    initial: String?,
    role: String?,
    onSignIn: () -> Unit,
    onEditProfile: () -> Unit,
) {
    // A null name alone selects the guest card, and email, initial and role are then ignored. The
    // early return keeps the profile row from also being drawn below it.
    if (name == null) {
        Column(Modifier.fillMaxWidth().flatCard(CardShape).padding(18.dp)) {
            Text("You're listening as a guest", color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text("Sign in to keep favourites, messages and stats on every device.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            // In the guest card this button is the only tap target; the card itself has no
            // tapScale.
            Button(onClick = onSignIn) { Text("Sign in") }
        }
        return
    }
    // The whole row is the tap target for editing the profile, so any tap on avatar, name or email
    // calls onEditProfile.
    Row(
        Modifier.fillMaxWidth().flatCard(CardShape).tapScale(onClick = onEditProfile).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With a null initial the circle is drawn empty rather than hidden, so the row keeps
            // its 48dp leading slot.
            Text(initial.orEmpty(), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            // A null email shows as an empty string, which still takes a line of height under the
            // name.
            Text(email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The badge appears only for a role other than "user": null or "user" show nothing, while
        // any other string, such as "admin", is shown exactly as given.
        if (role != null && role != "user") {
            Text(role, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Plays, stations and listening time. */
@Composable
fun ListeningCard(stats: ListeningStats) {
    // Three equal weights split the width into thirds, whatever the length of each figure.
    Row(Modifier.fillMaxWidth().flatCard(CardShape).padding(vertical = 14.dp)) {
        Figure(stats.plays.toString(), "Plays", Modifier.weight(1f))
        Figure(stats.stations.toString(), "Stations", Modifier.weight(1f))
        // durationLabel is shown as ListeningStats provides it; this card does no time formatting
        // of its own.
        Figure(stats.durationLabel, "Listened", Modifier.weight(1f))
    }
}

@Composable
private fun Figure(value: String, label: String, modifier: Modifier) {
    // One stat column: the value large on top and its label muted below, centred within the weight
    // the caller passes in.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Wake-up alarm: on/off, time, days and station. Every edit goes out at once as new settings;
 * [selectedName] is the station the alarm will play (its own, or the playing one).
 */
@Composable
fun AlarmCard(
    settings: AlarmSettings,
    selectedName: String?,
    stations: List<Station>,
    onChange: (AlarmSettings) -> Unit,
) {
    // Only which picker is open lives here, remembered across recompositions; both start closed,
    // and the alarm settings themselves stay with the caller.
    var pickTime by remember { mutableStateOf(false) }
    var pickStation by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().flatCard(CardShape).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Wake-up alarm", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                Text(if (settings.enabled) "On" else "Off", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // A toggle sends a copy of the current settings with only enabled changed, so time,
            // days and station carry over unchanged.
            Switch(
                checked = settings.enabled,
                onCheckedChange = { onChange(settings.copy(enabled = it)) },
                modifier = Modifier.semantics { contentDescription = "Alarm on" },
            )
        }
        // Tapping the large time sets pickTime, which shows ClockDialog further down; the label
        // text comes from AlarmSettings.timeLabel.
        TextButton(onClick = { pickTime = true }) {
            Text(settings.timeLabel, style = MaterialTheme.typography.displaySmall)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Days are addressed by their position in DAY_LABELS, and isDayOn and withDayToggled
            // take that same index, so the label order and the day encoding have to agree.
            AlarmSettings.DAY_LABELS.forEachIndexed { index, label ->
                val on = settings.isDayOn(index)
                // Each tap sends settings with just this one day flipped. The selected semantics
                // let screen readers announce which days are on, since the colour alone would not.
                Box(
                    Modifier.size(34.dp)
                        .semantics { selected = on }
                        .background(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, CircleShape)
                        .tapScale(shape = CircleShape) { onChange(settings.withDayToggled(index)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The Box anchors the dropdown under the station button; the menu is open while
        // pickStation is true and closes on dismiss or on a pick.
        Box {
            TextButton(onClick = { pickStation = true }) {
                // With no selectedName the button invites a choice instead; maxLines keeps a long
                // station name on a single line.
                Text(selectedName ?: "Choose a station", maxLines = 1)
            }
            DropdownMenu(expanded = pickStation, onDismissRequest = { pickStation = false }) {
                // An empty station list opens an empty menu. Picking an entry closes the menu and
                // sends a copy of the settings with only the station replaced.
                stations.forEach { station ->
                    DropdownMenuItem(
                        text = { Text(station.name) },
                        onClick = {
                            pickStation = false
                            onChange(settings.copy(station = station))
                        },
                    )
                }
            }
        }
    }
    // The dialog is composed only while pickTime is true. Cancel or a tap outside clears the flag
    // without calling onChange, so the alarm time stays as it was.
    if (pickTime) {
        // The current hour and minute seed the picker; for example, 7 and 30 open it at 07:30.
        ClockDialog("Alarm time", settings.hour, settings.minute, onDismiss = { pickTime = false }) { hour, minute ->
            pickTime = false
            onChange(settings.copy(hour = hour, minute = minute))
        }
    }
}

/** Lets playback start or carry on over mobile data. */
@Composable
fun MobileDataCard(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    // Stateless: the switch shows enabled and hands each flip to onToggle, so nothing changes on
    // screen until the caller passes a new value.
    Row(Modifier.fillMaxWidth().flatCard(CardShape).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Play on mobile data", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            Text("When off, streams need Wi-Fi. When on, you are asked the first time a stream uses mobile data.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = enabled, onCheckedChange = onToggle,
            modifier = Modifier.semantics { contentDescription = "Play on mobile data" })
    }
}

/** Version footer at the end of the account list. */
@Composable
internal fun LazyItemScope.VersionFooterItem() {
    // Being an extension of LazyItemScope, this can only be called from inside a lazy list item;
    // the version name is fixed into BuildConfig when the app is built.
    Text(
        "WeldeRel Radio ${BuildConfig.VERSION_NAME}",
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

/** A 24-hour clock picker in a dialog; [onPick] gets the chosen hour and minute. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClockDialog(
    title: String,
    hour: Int,
    minute: Int,
    onDismiss: () -> Unit,
    onPick: (Int, Int) -> Unit,
) {
    // The state takes hour and minute only when it is first remembered, so new values passed while
    // the dialog stays open do not reset it. With is24Hour the hour runs from 0 to 23.
    val picker = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true)
    // Set reports the picker's current values but does not close the dialog itself; onPick must
    // clear the caller's flag, as AlarmCard does before calling onChange.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { TimePicker(state = picker) },
        confirmButton = { TextButton(onClick = { onPick(picker.hour, picker.minute) }) { Text("Set") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
