/*
 * Fills a lazy-list slot with a lock-icon block asking the user to sign in, and its only action
 * forwards to the supplied onSignIn callback.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import com.welderel.radio.ui.components.MessageBlock

internal class MessagesSignInItem(private val onSignIn: () -> Unit) :
    @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ) {
    // The title, body and button text are fixed literals here.
    MessageBlock(
        icon = Icons.Rounded.Lock,
        title = "Sign in to read messages",
        body =
            "Your conversations with the station team stay private to your account.",
        actionLabel = "Sign in",
        onAction = onSignIn)
  }
}
