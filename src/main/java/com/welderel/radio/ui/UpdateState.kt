package com.welderel.radio.ui

import com.welderel.radio.data.RemoteVersion

/** UI state for the self-update: the newer version on offer and the check/download flags. */
data class UpdateState(
    val checking: Boolean = false,
    val available: RemoteVersion? = null,
    val dismissedVersion: Int? = null,
    val downloading: Boolean = false,
    val error: String? = null,
)
