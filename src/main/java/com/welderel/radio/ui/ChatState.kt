package com.welderel.radio.ui

import com.welderel.radio.data.ChatMessage
import com.welderel.radio.data.Conversation

/** UI state for the Chat tab. */
data class ChatState(
    /** The conversation list. */
    val conversations: List<Conversation> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    /** The conversation open in the thread view, or null when none is open. */
    val openWith: Conversation? = null,
    val messages: List<ChatMessage> = emptyList(),
    val messagesLoading: Boolean = false,
    val sending: Boolean = false
)
