package com.welderel.radio.data

// status login Google dari server.
data class SocialStatus(
    val googleEnabled: Boolean = false,
    val googleClientId: String = "",
)
