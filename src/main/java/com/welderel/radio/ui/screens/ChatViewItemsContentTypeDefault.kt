/*
 * Maps every chat message to null, for any slot that expects a nullable per-item value.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.ChatMessage

/** Default content type for chat items: none. */
internal object ChatViewItemsContentTypeDefault : (@ParameterName(name = "item") ChatMessage) -> Nothing? {
  override fun invoke(item: ChatMessage): Nothing? = null
}
