package com.welderel.radio.ui

import com.welderel.radio.data.Country
import com.welderel.radio.data.Station

/** UI state for the directory browser — holds the current query and its results. */
data class BrowserState(
    val query: String = "",
    val tag: String = "",
    val country: Country? = null,
    val language: String = "",
    val stations: List<Station> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val page: Int = 1,
    val pages: Int = 1,
    val total: Int = 0,
    val started: Boolean = false
)
