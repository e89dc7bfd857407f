/*
 * Fills a lazy-list slot with an inbox-unavailable block whose body shows the error text from
 * ChatState and whose Retry action calls onRefresh.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.runtime.Composable
import com.welderel.radio.ui.ChatState
import com.welderel.radio.ui.components.MessageBlock

internal class MessagesInboxErrorItem(private val chat: ChatState,
    private val onRefresh: () -> Unit) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ) {
    // The error text is read from chat each time this item composes.
    MessageBlock(icon = Icons.Rounded.ChatBubbleOutline, title = "Inbox unavailable", body =
        chat.error, actionLabel = "Retry", onAction = onRefresh)
  }
}
