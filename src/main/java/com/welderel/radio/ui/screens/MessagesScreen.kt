/*
 * The Inbox tab: the conversation list (sign-in gate, error with retry, empty state, unread
 * counts) and, while a conversation is open, its thread with a send field. A long press on a
 * message asks before deleting it; the thread's menu deletes the whole conversation. Everything
 * shown comes from UiState.chat, and every action goes to the view model.
 */
package com.welderel.radio.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.ChatMessage
import com.welderel.radio.data.Conversation
import com.welderel.radio.ui.ChatState
import com.welderel.radio.ui.RadioViewModel
import com.welderel.radio.ui.ScreenFrame
import com.welderel.radio.ui.UiState
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.rememberLayout
import com.welderel.radio.ui.tapScale

/**
 * Switches between the inbox list and one open thread, using chat.openWith as the only switch.
 */
@Composable
fun MessagesScreen(state: UiState, viewModel: RadioViewModel) {
    val layout = rememberLayout()
    // Read once per composition, so every branch below works from the same snapshot of the chat
    // state.
    val chat = state.chat
    // Loads the list each time the tab opens for a signed-in user, and again after signing in.
    LaunchedEffect(state.user?.id) { if (state.user != null) viewModel.loadConversations() }
    // When a conversation is open, the whole list is replaced by ChatView. Back there calls
    // closeChat, which brings the list back once openWith is null again.
    val open = chat.openWith
    ScreenFrame(layout.contentMax) {
        if (open != null) ChatView(open, chat, viewModel) else LazyColumn(
            contentPadding = PaddingValues(start = layout.gutter, end = layout.gutter, top = 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { ScreenHeader("Inbox", "Messages with the station team") }
            val list = chat.conversations
            // The order of these cases matters. A guest sees the sign-in gate even if
            // conversations are still held. An error or the spinner appears only while the list is
            // empty, so a failed or running reload keeps showing the old list.
            when {
                // The helper's result is invoked with this item's scope to draw the gate. Its
                // action opens the sign-in prompt.
                state.user == null -> item { MessagesSignInItem(viewModel::requestSignIn)(this) }
                chat.error != null && list.isEmpty() -> item { MessagesInboxErrorItem(chat, viewModel::loadConversations)(this) }
                chat.loading && list.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                // An empty, loaded list shows the empty state with a reload action. Otherwise each
                // row is keyed by its conversation's userId, so two conversations with the same
                // userId would clash as keys.
                list.isEmpty() -> item { MessagesEmptyItem(viewModel::loadConversations)(this) }
                else -> items(
                    count = list.size,
                    key = MessagesItemsKey({ it.userId }, list),
                    contentType = MessagesItemsContentType(MessagesItemsContentTypeDefault, list),
                    itemContent = { index -> MessagesItemsContent(list, viewModel::openChat)(this, index) },
                )
            }
        }
    }
}

/** One conversation: the other user, the last message and an unread badge. */
@Composable
fun ConversationRow(conversation: Conversation, onClick: () -> Unit) {
    // flatCard and tapScale come before padding, so the card surface and the tap target both
    // include the 14dp inset.
    Row(
        Modifier.fillMaxWidth().flatCard(RoundedCornerShape(12.dp)).tapScale(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(42.dp).background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
            // The avatar shows the first character of the name, upper-cased. For example, "sam"
            // becomes "S", and an empty username leaves the circle blank.
            Text(conversation.username.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the name take the leftover width and ellipsize, so the time on
                // the right always stays visible.
                Text(conversation.username, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(conversation.lastAt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            Text(conversation.lastMessage, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge and its spacer appear only for a positive count. The semantics label reads the
        // count, for example "3 unread".
        if (conversation.unread > 0) {
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier.semantics { contentDescription = "${conversation.unread} unread" }
                    .background(MaterialTheme.colorScheme.primary, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(conversation.unread.toString(), color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** One message, on the right when it is mine; a long press reports it for deletion. */
@Composable
fun Bubble(message: ChatMessage, onLongPress: () -> Unit) {
    // The same shape is used for the background and for tapScale, so the press effect matches the
    // bubble's outline.
    val shape = RoundedCornerShape(14.dp)
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (message.mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant, shape)
                .tapScale(shape = shape, onLongClick = onLongPress, onClick = {})
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            val color = if (message.mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
            // Blank text, such as a message of only spaces, falls back to the attachment string.
            Text(message.text.ifBlank { message.attachment }, color = color, style = MaterialTheme.typography.bodyMedium)
            Text(message.createdAt, color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun ChatView(with: Conversation, chat: ChatState, viewModel: RadioViewModel) {
    // Held in a MutableState so the item content can set it on a long press. Plain remember means
    // a pending delete dialog is not restored after a configuration change, unlike the draft.
    val deleteTarget = remember { mutableStateOf<ChatMessage?>(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val messages = chat.messages
    // System back closes the thread instead of leaving the Inbox tab.
    BackHandler(onBack = viewModel::closeChat)
    // Keeps the newest message in view as the thread loads and grows.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::closeChat) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(with.username, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Disabled while the thread is empty, so there is nothing to confirm deleting.
            IconButton(onClick = { confirmDeleteAll = true }, enabled = messages.isNotEmpty()) {
                Icon(Icons.Rounded.DeleteOutline, contentDescription = "Delete conversation")
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // While the thread loads, the spinner replaces the list entirely.
            if (chat.messagesLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by message id. The content gets deleteTarget, so a long press
                    // there opens the dialog below.
                    items(
                        count = messages.size,
                        key = ChatViewItemsKey({ it.id }, messages),
                        contentType = ChatViewItemsContentType(ChatViewItemsContentTypeDefault, messages),
                        itemContent = { index -> ChatViewItemsContent(messages, deleteTarget)(this, index) },
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field grows up to four lines, then scrolls inside itself.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                placeholder = { Text("Write a message") },
                modifier = Modifier.weight(1f),
                maxLines = 4,
            )
            // The draft is cleared right after sendMessage is called, whatever the send's outcome.
            // Sending is blocked for blank text and while chat.sending is true.
            IconButton(
                onClick = { viewModel.sendMessage(draft); draft = "" },
                enabled = draft.isNotBlank() && !chat.sending,
            ) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Send")
            }
        }
    }
    // The target is cleared before the delete call, so the dialog closes at once. deleteMessages
    // receives a one-element list of the chosen id.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Delete message?") },
            text = { Text("It will be removed from this conversation.") },
            confirmButton = {
                TextButton(onClick = { deleteTarget.value = null; viewModel.deleteMessages(listOf(target.id)) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") } },
        )
    }
    // deleteConversation takes no argument, so which conversation it removes is decided by the
    // view model. The dialog only names with.username.
    if (confirmDeleteAll) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            title = { Text("Delete conversation?") },
            text = { Text("All messages with ${with.username} will be removed.") },
            confirmButton = {
                TextButton(onClick = { confirmDeleteAll = false; viewModel.deleteConversation() }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteAll = false }) { Text("Cancel") } },
        )
    }
}
