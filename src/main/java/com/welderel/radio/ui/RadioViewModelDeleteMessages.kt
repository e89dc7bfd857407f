/*
 * Deletes each message by id, one API call at a time, then reloads the conversation. If it is now
 * empty, the chat closes and the conversation list reloads. Any exception becomes a toast.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.Conversation
import kotlinx.coroutines.flow.update

internal suspend fun RadioViewModel.deleteMessages(ids: List<Int>, conversation: Conversation) {
    try {
        ids.forEach { api.deleteMessage(it) }
        val messages = api.messages(conversation.userId)
        if (messages.isEmpty()) {
            // One id gives "Message deleted"; three give "3 messages deleted".
            _state.update { it.copy(chat = it.chat.copy(active = null, messages = emptyList()), notice = if (ids.size == 1) "Message deleted" else "${ids.size} messages deleted") }
            loadConversations()
        } else {
            _state.update { it.copy(chat = it.chat.copy(messages = messages), notice = if (ids.size == 1) "Message deleted" else "${ids.size} messages deleted") }
        }
    } catch (e: Exception) {
        toast(e.message ?: "Message could not be deleted.")
    }
}
