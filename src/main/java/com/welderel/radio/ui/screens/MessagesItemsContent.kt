/*
 * Renders the conversation at an index as a ConversationRow whose callback hands that same
 * conversation to onOpenChat.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welderel.radio.data.Conversation

internal class MessagesItemsContent(
  private val items: List<Conversation>,
  private val onOpenChat: (Conversation) -> Unit,
) : @Composable (LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val conversation = items[index]
    // The callback captures the conversation itself rather than the index.
    ConversationRow(conversation) { onOpenChat(conversation) }
  }
}
