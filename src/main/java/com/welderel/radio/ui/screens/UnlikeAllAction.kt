/*
 * Confirms Unlike All by closing the confirmation first, then running onUnlikeAll.
 */
package com.welderel.radio.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welderel.radio.ui.components.AppColors

@Composable
internal fun UnlikeAllAction(
    onUnlikeAll: () -> Unit,
    showClear: MutableState<Boolean>,
) {
    // showClear is reset before onUnlikeAll runs, so the dialog is already closed when the
    // callback starts.
    TextButton(
        onClick = {
            showClear.value = false
            onUnlikeAll()
        },
        content = { Text("Unlike All", color = AppColors.Danger) },
    )
}
