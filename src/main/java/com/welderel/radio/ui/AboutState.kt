package com.welderel.radio.ui

/** UI state for the About screen: the live station count, or null when none is known. */
data class AboutState(
    val stationCount: Int? = null,
    val loading: Boolean = false,
)
