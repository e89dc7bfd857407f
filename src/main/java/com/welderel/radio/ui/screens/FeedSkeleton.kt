/*
 * Loading placeholders of the Discover feed: a full-width block in place of the featured hero and
 * one square card per grid cell, both flat surfaces without content.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.flatCard

@Composable
internal fun FeedSkeleton() {
    Box(Modifier.fillMaxWidth().height(180.dp).flatCard(RoundedCornerShape(16.dp)))
}

@Composable
internal fun FeedCardSkeleton() {
    Box(Modifier.fillMaxWidth().aspectRatio(1f).flatCard())
}
