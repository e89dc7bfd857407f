/*
 * Shared Compose pieces that the screens and sheets build on: station artwork (loaded through Coil
 * with a placeholder), round icon buttons, a pill button, the logo mark, message blocks for empty
 * and error states, section titles, and the three station presentations (featured card, list row
 * and grid tile). None of them keeps state: each draws its parameters and reports taps through the
 * caller's lambdas.
 */
package com.welderel.radio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.welderel.radio.R
import com.welderel.radio.data.Station
import com.welderel.radio.ui.flatCard
import com.welderel.radio.ui.tapScale

/** Theme-aware text and accent colours for the few places that name them directly. */
object AppColors {
    val TextSecondary: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val Danger: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.error
}

/** A station's logo at a fixed square [size] with rounded corners. */
@Composable
fun StationArtwork(station: Station, size: Dp, corner: Dp = 8.dp, modifier: Modifier = Modifier) {
    ArtworkFill(station, modifier.size(size), corner)
}

/**
 * A station's logo filling whatever size [modifier] gives it. A blank artwork URL, a load still
 * running or a failed load all show [StationLogoPlaceholder] (see ArtworkContent).
 */
@Composable
fun ArtworkFill(station: Station, modifier: Modifier = Modifier, corner: Dp = 0.dp) {
    SubcomposeAsyncImage(
        model = station.artwork.ifBlank { null },
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(corner)),
        contentScale = ContentScale.Crop,
        content = ArtworkContent.logoOrPlaceholder,
    )
}

/** Muted square with a radio glyph, used wherever a logo is missing. */
@Composable
fun StationLogoPlaceholder(modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.Radio,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxSize(0.42f),
        )
    }
}

/** A circular icon-only button; [contentDescription] names the action for screen readers. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .tapScale(0.92f, CircleShape, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(size * 0.52f))
    }
}

/** The primary call to action: a filled, fully rounded button with one label. */
@Composable
fun ButtonPill(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(onClick = onClick, modifier = modifier, shape = CircleShape) {
        Text(title, style = MaterialTheme.typography.labelLarge)
    }
}

/** The brand mark (R.drawable.logo_mark) drawn at [size] in [tint]. */
@Composable
fun LogoMark(size: Dp, tint: Color = MaterialTheme.colorScheme.primary) {
    Icon(painterResource(R.drawable.logo_mark), null, tint = tint, modifier = Modifier.size(size))
}

/**
 * Centred block for empty and error states: an icon in a soft circle, a title, an optional body,
 * and a text button when both [actionLabel] and [onAction] are given.
 */
@Composable
fun MessageBlock(
    icon: ImageVector,
    title: String,
    body: String?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(scheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = scheme.onSurfaceVariant, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.height(12.dp))
        Text(
            title,
            color = scheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        if (!body.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** A section heading with an optional trailing text action (shown only when both are given). */
@Composable
fun SectionTitle(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * The hero card: large artwork, name, meta and genres, with a round play button. [selected] marks
 * the card as the one on air.
 */
@Composable
fun FeaturedCard(
    station: Station,
    selected: Boolean,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    onLongPress: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .flatCard(RoundedCornerShape(14.dp))
            .tapScale(0.98f, RoundedCornerShape(14.dp), onLongClick = onLongPress, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationArtwork(station, size = 96.dp, corner = 10.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (selected) "ON AIR" else "FEATURED",
                color = scheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                station.name,
                color = scheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                station.meta,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (station.genres.isNotEmpty()) {
                Text(
                    station.genres.joinToString(" · "),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        RoundIconButton(
            if (selected) Icons.Rounded.GraphicEq else Icons.Rounded.PlayArrow,
            "Play ${station.name}",
            onPlay,
            modifier = Modifier.background(scheme.primary, CircleShape),
            size = 46.dp,
            tint = scheme.onPrimary,
        )
    }
}

/**
 * A list row: artwork, name and meta, and a favourite toggle. [isCurrent] marks the player's
 * station; [playing] adds the live glyph to it.
 */
@Composable
fun StationRow(
    station: Station,
    isCurrent: Boolean,
    playing: Boolean,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onLongPress: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .tapScale(0.98f, onLongClick = onLongPress, onClick = onPlay)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationArtwork(station, size = 48.dp, corner = 8.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                station.name,
                color = if (isCurrent) scheme.primary else scheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                station.meta,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isCurrent && playing) {
            Icon(Icons.Rounded.GraphicEq, "Playing", tint = scheme.primary, modifier = Modifier.size(18.dp))
        }
        RoundIconButton(
            if (station.favorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            if (station.favorited) "Remove ${station.name} from favorites" else "Save ${station.name}",
            onFavorite,
            size = 36.dp,
            tint = if (station.favorited) scheme.primary else scheme.onSurfaceVariant,
        )
    }
}

/**
 * A grid tile: square artwork over name and meta. [isCurrent] marks the player's station and
 * [isPlaying] says whether the player is running, so the tile reads "PLAYING" or "PAUSED".
 */
@Composable
fun StationTile(
    station: Station,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier
            .flatCard(RoundedCornerShape(12.dp))
            .tapScale(0.97f, RoundedCornerShape(12.dp), onLongClick = onLongPress, onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        ArtworkFill(station, Modifier.fillMaxWidth().aspectRatio(1f), corner = 8.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            station.name,
            color = if (isCurrent) scheme.primary else scheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            if (isCurrent) (if (isPlaying) "PLAYING" else "PAUSED") else station.meta,
            color = if (isCurrent) scheme.primary else scheme.onSurfaceVariant,
            style = if (isCurrent) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
