/*
 * Lists the five navigation tabs in declaration order, each pairing a display label with a rounded
 * Material icon.
 */
package com.welderel.radio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class RadioTab(val label: String, val icon: ImageVector) {
    /**
     * Constant names differ from the shown labels, so code that picks a tab should match the
     * constant, not its text.
     */
    Discover("Home", Icons.Rounded.Explore),
    Browse("Search", Icons.Rounded.Search),
    Library("Library", Icons.Rounded.Favorite),
    Messages("Inbox", Icons.Rounded.ChatBubbleOutline),
    Account("You", Icons.Rounded.PersonOutline),
}
