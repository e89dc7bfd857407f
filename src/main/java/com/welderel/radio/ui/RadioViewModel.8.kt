/*
 * Drives the chat screen and reactions to the app lifecycle through one immutable UiState held in
 * _state. Every change is a copy of the chat sub-state made inside update, so coroutines that
 * finish at the same time don't drop each other's fields. Each chat action sets a busy flag at
 * once, then calls RadioApi in viewModelScope. On success it stores the result; on failure it
 * clears the flag and records the exception message.
 */
package com.welderel.radio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.welderel.radio.data.Conversation
import com.welderel.radio.data.RadioApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 8 of 10 of the class RadioViewModel. This part holds the chat
// actions: loading conversations, opening and closing a chat, deleting messages and
// sending a message, plus the app foreground and background handling.
// Members used here, declared in other parts:
//   private fun connectPlayer()
//   private fun syncPlayer()
//   private fun restoreSession()
//   fun requestSignIn()
class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val api = RadioApi()
    private val _state = MutableStateFlow(UiState())

    private var controller: MediaController? = null

    private var controllerFuture: ListenableFuture<MediaController>? = null

    // Bumped each time the player connection is rebuilt.
    private var playerGeneration = 0

    // When set, the next onAppForeground retries restoreSession.
    private var restoreFailed = false

    private val playerListener = object : Player.Listener {}

    // ---- Chat ----
    fun loadConversations() {
        // Without a signed-in user no request is made and loading stays untouched.
        if (_state.value.user == null) {
            requestSignIn()
            return
        }
        // Clearing error here hides a stale failure as soon as a retry starts.
        _state.update { it.copy(chat = it.chat.copy(loading = true, error = null)) }
        viewModelScope.launch {
            try {
                val list = api.conversations()
                _state.update { it.copy(chat = it.chat.copy(conversations = list, loading = false)) }
            } catch (e: Exception) {
                _state.update { it.copy(chat = it.chat.copy(loading = false, error = e.message)) }
            }
        }
    }

    fun openChat(conversation: Conversation) {
        // The previous thread is emptied at once, so another friend's messages never show while
        // loading.
        _state.update { it.copy(chat = it.chat.copy(openWith = conversation, messages = emptyList(), messagesLoading = true)) }
        viewModelScope.launch {
            try {
                val list = api.messages(conversation.userId)
                // The matching conversation's unread count is zeroed locally instead of
                // re-fetched: a friend showing 3 unread shows 0 at once.
                _state.update {
                    it.copy(
                        chat = it.chat.copy(
                            messages = list, messagesLoading = false,
                            conversations = it.chat.conversations.map { c ->
                                if (c.userId == conversation.userId) c.copy(unread = 0) else c
                            }
                        )
                    )
                }
                try {
                    // Runs only after the thread is shown, and a failure keeps the local unread
                    // reset.
                    api.markMessagesRead(list.map { it.id })
                } catch (e: Throwable) { } // failures here are ignored
            } catch (e: Exception) {
                _state.update { it.copy(chat = it.chat.copy(messagesLoading = false, error = e.message)) }
            }
        }
    }

    fun deleteMessages(ids: List<Int>) {
        // Captured before launching so the later close check compares against the chat that was
        // open when deletion began.
        val friend = _state.value.chat.openWith ?: return
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                api.deleteMessages(ids)
                // Filters the thread as it is now, so messages that arrived during the call are
                // kept.
                _state.update { it.copy(chat = it.chat.copy(messages = it.chat.messages.filterNot { m -> m.id in ids })) }
                // Keep the list preview in step with the thread.
                loadConversations()
            } catch (e: Exception) {
                _state.update { it.copy(chat = it.chat.copy(error = e.message ?: "Deletion failed.")) }
            }
            // Runs after success or failure and closes only if the same friend is still open and
            // the thread is empty, e.g. deleting all 5 messages closes it.
            if (_state.value.chat.openWith?.userId == friend.userId && _state.value.chat.messages.isEmpty()) closeChat()
        }
    }

    fun deleteConversation() {
        // An empty thread gives an empty list, and deleteMessages then returns without a call.
        deleteMessages(_state.value.chat.messages.map { it.id })
    }

    fun closeChat() {
        // Conversations and error stay, so the list keeps its data.
        _state.update { it.copy(chat = it.chat.copy(openWith = null, messages = emptyList())) }
    }

    fun sendMessage(text: String) {
        val friend = _state.value.chat.openWith ?: return
        // Blank text is rejected, but the text sent is trimmed: "  hi " goes out as "hi".
        if (text.isBlank()) return
        _state.update { it.copy(chat = it.chat.copy(sending = true)) }
        viewModelScope.launch {
            try {
                api.sendMessage(friend.userId, text.trim())
                // The thread is re-fetched rather than appended locally, so it shows the server's
                // copy.
                val list = api.messages(friend.userId)
                _state.update { it.copy(chat = it.chat.copy(messages = list, sending = false)) }
            } catch (e: Exception) {
                // Failure goes to toast rather than chat.error, so the open thread stays on
                // screen.
                _state.update { it.copy(chat = it.chat.copy(sending = false), toast = e.message ?: "Message not sent.") }
            }
        }
    }

    // ---- Lifecycle ----
    fun onAppForeground() {
        val mc = controller
        if (mc == null || mc.isConnected == false) {
            // Detaching the listener and releasing the pending future before connectPlayer stops
            // the old connection from delivering events.
            mc?.removeListener(playerListener)
            controller = null
            playerGeneration++
            controllerFuture?.let { MediaController.releaseFuture(it) }
            controllerFuture = null
            connectPlayer()
        } else {
            // A live controller only needs its state pulled back into the UI.
            syncPlayer()
        }
        // Clear any leftover busy flags so the buttons re-enable.
        if (_state.value.authBusy || _state.value.googleBusy) {
            _state.update { it.copy(authBusy = false, googleBusy = false) }
        }
        // Retry a session restore that failed earlier.
        if (restoreFailed) {
            restoreSession()
        }
    }

    fun onAppBackground() {
        // Clears the same busy flags as onAppForeground, and skips the update when neither is set.
        if (_state.value.authBusy || _state.value.googleBusy) {
            _state.update { it.copy(authBusy = false, googleBusy = false) }
        }
    }

}
