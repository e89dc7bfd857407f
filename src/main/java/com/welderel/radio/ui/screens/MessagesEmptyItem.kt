/*
 * Fills a lazy-list slot with the empty-inbox block, which points users to the website contact
 * page, and its Refresh action calls onRefresh.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.runtime.Composable
import com.welderel.radio.ui.components.MessageBlock

internal class MessagesEmptyItem(private val onRefresh: () -> Unit) :
    @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ) {
    // Shares the MessageBlock layout with the error and sign-in items, and only the text and
    // action differ.
    MessageBlock(
        icon = Icons.Rounded.ChatBubbleOutline,
        title = "No conversations yet",
        body =
            "Start a conversation from the website's contact page and it will appear here.",
        actionLabel = "Refresh",
        onAction = onRefresh)
  }
}
