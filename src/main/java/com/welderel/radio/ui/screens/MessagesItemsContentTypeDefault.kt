/*
 * Maps every conversation to null, for any slot that expects a nullable per-item value.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Conversation

/** Default content type for conversation items: none. */
internal object MessagesItemsContentTypeDefault : (@ParameterName(name = "item") Conversation) -> Nothing? {
  override fun invoke(item: Conversation): Nothing? = null
}
