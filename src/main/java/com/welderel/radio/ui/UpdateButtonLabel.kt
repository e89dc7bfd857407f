package com.welderel.radio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the update button; shows progress while the download runs.
internal fun updateButtonLabel(downloading: Boolean): @Composable RowScope.() -> Unit = {
    Text(if (downloading) "Downloading…" else "Update now")
}
