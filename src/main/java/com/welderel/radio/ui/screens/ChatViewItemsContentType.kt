/*
 * Turns a per-message content-type function into an index lookup over the captured list, passing
 * null results through unchanged.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.ChatMessage

internal class ChatViewItemsContentType(
  private val contentType: (@ParameterName(name = "item") ChatMessage) -> Any?,
  private val items: List<ChatMessage>,
) : (@ParameterName(name = "index") Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
