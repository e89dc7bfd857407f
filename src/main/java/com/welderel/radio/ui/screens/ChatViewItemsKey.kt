/*
 * Turns a per-message key function into an index lookup over the captured list.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.ChatMessage

internal class ChatViewItemsKey(
  private val key: (@ParameterName(name = "item") ChatMessage) -> Any,
  private val items: List<ChatMessage>,
) : (@ParameterName(name = "index") Int) -> Any {
  /**
   * An index outside the list throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
