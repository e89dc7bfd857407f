/*
 * Confirms a clear by closing the confirmation first, then running the clear callback.
 */
package com.welderel.radio.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welderel.radio.ui.components.AppColors

@Composable
internal fun ClearHistoryAction(
    onClearHistory: () -> Unit,
    showClear: MutableState<Boolean>,
) {
    // showClear is reset before onClearHistory runs, so the dialog is already closed when the
    // callback starts.
    TextButton(
        onClick = {
            showClear.value = false
            onClearHistory()
        },
        content = { Text("Unlike All", color = AppColors.Danger) },
    )
}
