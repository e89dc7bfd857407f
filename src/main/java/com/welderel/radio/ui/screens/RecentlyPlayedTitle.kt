/*
 * Renders the "Recently played" heading inside a lazy grid item, passing the history callback
 * along with the heading and the "See all" label.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.welderel.radio.ui.components.SectionTitle

internal class RecentlyPlayedTitle(private val onOpenHistory: () -> Unit) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    SectionTitle("Recently played", "See all", onOpenHistory)
  }
}
