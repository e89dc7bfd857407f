/*
 * Builds the player sheet's column content from the callbacks, layout plan and UI state passed in.
 * The content lambda draws the header first, then branches once on the plan's twoPane flag. The
 * two-pane and portrait players both get the same station, state, artwork size and callbacks.
 * Queue and track visibility live in caller-owned MutableState holders, and this class only ever
 * sets them to true.
 */
package com.welderel.radio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welderel.radio.data.Station

/** Sheet content of the player: header, then the two-pane or the portrait player. */
internal class PlayerSheet5(
    private val onDismiss: () -> Unit,
    private val onInfo: () -> Unit,
    private val plan: PlayerLayout,
    private val station: Station,
    private val state: UiState,
    private val onToggle: () -> Unit,
    private val onSkip: (Int) -> Unit,
    private val onFavorite: () -> Unit,
    private val onSleep: (Int) -> Unit,
    private val onSimilar: () -> Unit,
    private val onReport: () -> Unit,
    private val onShare: () -> Unit,
    private val showQueue: MutableState<Boolean>,
    private val showTracks: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so a sheet host can run it inside its own column.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        val modifier = Modifier.fillMaxWidth()
        Column(modifier = modifier) {
            PlayerHeader(onDismiss, onInfo)
            if (plan.twoPane) {
                val artwork = plan.artwork
                // remember keeps these lambda instances across recompositions, and each writes
                // through the shared holder.
                val onQueue: () -> Unit = remember { { showQueue.value = true } }
                val onTracks: () -> Unit = remember { { showTracks.value = true } }
                TwoPanePlayer(
                    station, state, artwork, onToggle, onSkip, onFavorite, onSleep, onSimilar, onReport, onShare,
                    onQueue, onTracks
                )
            } else {
                val artwork2 = plan.artwork
                // Remembered separately because remember is keyed by call position, so switching
                // branches creates fresh lambdas.
                val onQueue2: () -> Unit = remember { { showQueue.value = true } }
                val onTracks2: () -> Unit = remember { { showTracks.value = true } }
                PortraitPlayer(
                    station, state, artwork2, onToggle, onSkip, onFavorite, onSleep, onSimilar, onReport, onShare,
                    onQueue2, onTracks2
                )
            }
        }
    }
}
