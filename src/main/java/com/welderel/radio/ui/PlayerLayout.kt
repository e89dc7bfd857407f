package com.welderel.radio.ui

import androidx.compose.ui.unit.Dp

/** Geometry for the player: two-pane or single stack, panel width and artwork size. */
data class PlayerLayout(
    val twoPane: Boolean,
    val panelWidth: Dp,
    val artwork: Dp,
)
