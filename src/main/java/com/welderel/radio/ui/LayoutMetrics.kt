/*
 * Immutable screen dimensions in dp with gutter, column count, content cap and compact/wide flags.
 */
package com.welderel.radio.ui

import androidx.compose.ui.unit.Dp

/**
 * Shared layout metrics derived from the window size. Padding, grid columns and the maximum
 * content width grow as the window widens (tablets, foldables, split-screen, landscape).
 */
data class LayoutMetrics(
    val widthDp: Int,
    val heightDp: Int,
    val gutter: Dp,
    val columns: Int,
    val contentMax: Dp,
    val isCompact: Boolean,
    val isWide: Boolean,
)
