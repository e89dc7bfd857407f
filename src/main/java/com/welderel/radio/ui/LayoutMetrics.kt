/*
 * Immutable screen dimensions in dp with gutter, column count, content cap and compact/wide flags.
 */
package com.welderel.radio.ui

import androidx.compose.ui.unit.Dp

data class LayoutMetrics(
    val widthDp: Int,
    val heightDp: Int,
    val gutter: Dp,
    val columns: Int,
    val contentMax: Dp,
    val isCompact: Boolean,
    val isWide: Boolean,
)
