/*
 * Renders the chat message at an index as a Bubble whose callback stores that message in the
 * shared deleteTarget state.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welderel.radio.data.ChatMessage

internal class ChatViewItemsContent(
  private val items: List<ChatMessage>,
  private val deleteTarget: MutableState<ChatMessage?>,
) : @Composable (LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val message = items[index]
    Bubble(message) {
      // Setting the state recomposes every composable that reads deleteTarget.
      deleteTarget.value = message
    }
  }
}
