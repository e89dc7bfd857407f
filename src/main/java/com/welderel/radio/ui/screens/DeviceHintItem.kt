/*
 * Shows a small grid-item hint about background playback, choosing its wording by whether the
 * device profile reports a television.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.DeviceProfile

internal class DeviceHintItem(
    private val device: DeviceProfile,
) {
    @Composable
    fun LazyGridItemScope.invoke() {
        val hint = if (device.isTelevision) {
            "Playback stops when you leave the app on TV."
        } else {
            "Audio keeps playing when the screen is off or your device is locked."
        }
        // The secondary colour and small body style set the hint apart from the main content, and
        // the top padding separates it from the item above.
        Text(
            hint,
            modifier = Modifier
                .padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
