package com.welderel.radio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Back-arrow icon labelled "Close", used by [WebPageActivity]. */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, contentDescription = "Close", tint = MaterialTheme.colorScheme.onSurface)
}
