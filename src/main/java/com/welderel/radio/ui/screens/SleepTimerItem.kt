/*
 * Lazy-list item that lays out the sleep timer chips in a full-width flow row, so they wrap onto
 * new lines with 8 dp gaps both across and down.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welderel.radio.ui.UiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.SleepTimerItem(
    state: UiState,
    onSleep: (Int?) -> Unit,
    pickSleepAt: MutableState<Boolean>
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The flag is only handed down here: the chips set it to true, and whatever reads it
        // decides what follows.
        SleepTimerChips(state = state, onSleep = onSleep, pickSleepAt = pickSleepAt)
    }
}
