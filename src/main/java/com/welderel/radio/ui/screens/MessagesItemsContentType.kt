/*
 * Turns a per-conversation content-type function into an index lookup over the captured list,
 * passing null results through unchanged.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Conversation

internal class MessagesItemsContentType(
  private val contentType: (@ParameterName(name = "item") Conversation) -> Any?,
  private val items: List<Conversation>,
) : (@ParameterName(name = "index") Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
