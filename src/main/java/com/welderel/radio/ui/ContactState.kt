package com.welderel.radio.ui

/** UI state for sending a contact message. */
data class ContactState(
    val busy: Boolean = false,
    val error: String? = null,
    val sentMessage: String? = null
)
