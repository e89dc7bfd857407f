/*
 * Keeps one shared composable lambda for a subcomposed async image, so every caller reuses the
 * same instance to pick the shown content from the painter's current state.
 */
package com.welderel.radio.ui.components

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

internal object ArtworkContent {
  // Shows the loaded logo, or the placeholder while loading or after an error.
  val logoOrPlaceholder: @Composable SubcomposeAsyncImageScope.() -> Unit = {
      if (painter.state is AsyncImagePainter.State.Success) {
          SubcomposeAsyncImageContent()
        } else {
          // The Empty state, before any request starts, also lands here.
          StationLogoPlaceholder()
        }
  }
}
