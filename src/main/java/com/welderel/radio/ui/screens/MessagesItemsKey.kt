/*
 * Turns a per-conversation key function into an index lookup over the captured list.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Conversation

internal class MessagesItemsKey(
  private val key: (@ParameterName(name = "item") Conversation) -> Any,
  private val items: List<Conversation>,
) : (@ParameterName(name = "index") Int) -> Any {
  /**
   * An index outside the list throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
