/*
 * Turns the window's width and height into layout numbers: padding, preset grid columns, a maximum
 * content width, and sizes for the player screen. It also provides shared Compose pieces that use
 * those numbers: a frame that caps a screen's width, a flat card surface, press and focus feedback
 * modifiers, and a staggered entrance animation. rememberLayout reads the current configuration
 * and device profile and hands the sizes to layoutMetricsFor. Screens then pass maxContentWidth
 * into ScreenFrame and use the padding and column counts directly.
 */
package com.welderel.radio.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun rememberLayout(): LayoutMetrics {
    val cfg = LocalConfiguration.current
    val device = rememberDeviceProfile()
    val width = cfg.screenWidthDp
    val height = cfg.screenHeightDp
    /**
     * The configuration is read on every recomposition, but the metrics are rebuilt only when the
     * width, height or television flag changes.
     */
    return remember(width, height, device.isTelevision) {
        layoutMetricsFor(width, height, device.isTelevision)
    }
}

/**
 * This overload fixes height at twice the width and television at false; height only fills the
 * height field, so every other metric depends on width alone.
 */
fun layoutMetricsFor(width: Int): LayoutMetrics = layoutMetricsFor(width, width * 2, false)

fun layoutMetricsFor(
    width: Int,
    height: Int,
    television: Boolean = false,
): LayoutMetrics {
    // Televisions get their own padding, smaller on narrow windows.
    val padding = if (television) {
        // Television padding has just two steps and ignores the phone and tablet breakpoints
        // below.
        if (width < 600) 24.dp else 48.dp
    } else {
        when {
            // For example, width 400 gives 16dp padding, 2 columns, a 400dp content cap, compact
            // false (400 ≥ 380) and wide false.
            width < 360 -> 14.dp
            width < 420 -> 16.dp   // phone portrait
            width < 600 -> 20.dp   // compact / split-screen
            width < 900 -> 28.dp   // tablet portrait / foldable
            else -> 40.dp          // large tablet / desktop
        }
    }
    val columns = when {
        // Each step is the first range that matches, so width 700 gets 3 columns and width 1080
        // gets 5.
        width < 600 -> 2     // phone: 2-column grid
        width < 760 -> 3
        width < 1080 -> 4
        else -> 5
    }
    val content = when {
        // Below 600 the cap equals the window width, so ScreenFrame never narrows content on
        // phones.
        width < 600 -> width.dp      // fill narrow windows
        width < 900 -> 760.dp
        width < 1200 -> 940.dp
        else -> 1080.dp
    }
    // The compact flag uses its own cut at 380, which differs from the padding breakpoints, while
    // wide starts at the same 600 where the grid leaves 2 columns.
    return LayoutMetrics(
        widthDp = width,
        heightDp = height,
        gutter = padding,
        columns = columns,
        contentMax = content,
        isCompact = width < 380,
        isWide = width >= 600,
    )
}

fun playerLayoutFor(width: Int, height: Int): PlayerLayout =
    if (width > height && width >= 520) {
        PlayerLayout(
            twoPane = true,
            panelWidth = 960.dp,
            artwork = (height * 0.62f).dp.coerceIn(150.dp, 320.dp),
        )
    } else {
        // Portrait sizes the image from the width instead, so 360×800 gives 360×0.66 = 237.6dp,
        // clamped to 140–300dp.
        PlayerLayout(
            twoPane = false,
            panelWidth = 560.dp,
            artwork = (width * 0.66f).dp.coerceIn(140.dp, 300.dp),
        )
    }

/** Constrains a full-screen Compose surface so tablets, folds, and desktop-sized windows do not stretch it. */
@Composable
fun ScreenFrame(
    width: Dp,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The outer box fills the screen and centres its child. The inner box is capped by widthIn and
    // then fills up to that cap, so narrower windows use their full width.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(
            modifier = Modifier
                .widthIn(max = width)
                .fillMaxHeight()
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}

/**
 * Flat surface treatment: no shadow, a hairline outline and a solid fill. [surfaceVariant]
 * chooses the surfaceVariant fill, otherwise the plain surface colour.
 */
@Composable
fun Modifier.flatCard(
    shape: Shape = RoundedCornerShape(12.dp),
    surfaceVariant: Boolean = true,
): Modifier {
    val scheme = MaterialTheme.colorScheme
    // Clipping comes first so the fill follows the shape. The border reuses the same shape so the
    // outline matches the clipped edge.
    return clip(shape)
        .background(if (surfaceVariant) scheme.surfaceVariant else scheme.surface)
        .border(1.dp, scheme.outline, shape)
}

/**
 * The shared press treatment: a 110ms scale to [pressedScale] while pressed. The same clickable
 * also shows a focus ring and grows slightly while focused (TV D-pad / keyboard).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.tapScale(
    pressedScale: Float = 0.97f,
    shape: Shape = RoundedCornerShape(10.dp),
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    // One interaction source is shared by the clickable and both state collectors, so press and
    // focus are read from the same element.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // focused (TV D-pad / keyboard): the whole element grows slightly while it has focus.
    val focused by interaction.collectIsFocusedAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            // Press wins over focus, so a focused element still shrinks while it is held.
            pressed -> pressedScale
            focused -> 1.03f
            else -> 1f
        },
        animationSpec = tween(110),
        label = "tapScale",
    )
    val clickable = if (onLongClick != null) {
        Modifier.combinedClickable(
            interactionSource = interaction,
            indication = LocalIndication.current,
            onLongClick = onLongClick,
            onClick = onClick,
        )
    } else {
        Modifier.clickable(interactionSource = interaction, indication = LocalIndication.current, onClick = onClick)
    }
    // graphicsLayer changes only how the element is drawn, not its layout size. The focus border
    // is added after the clickable and is drawn in the given shape.
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .then(clickable)
        .then(
            if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape)
            else Modifier,
        )
}

/**
 * Focus ring for focusable elements that are not clickable themselves: while focused, a
 * primary-coloured border is drawn in [shape].
 */
@Composable
fun Modifier.focusRing(shape: Shape = RoundedCornerShape(10.dp)): Modifier {
    // onFocusChanged only watches focus. The element must be made focusable by some other
    // modifier, or the ring never appears.
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused }
        .then(
            if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape)
            else Modifier,
        )
}

/**
 * Staggered entrance for list rows/cards: 40ms steps, capped at 8 items. Fades in and slides up
 * by an eighth of its height.
 */
@Composable
fun AppearIn(index: Int = 0, content: @Composable () -> Unit) {
    var appeared by remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it runs once when the item enters composition, and a later
    // change of index does not restart it.
    LaunchedEffect(Unit) {
        // The delay is 40ms per step, clamped to 0–7 steps. Index 3 waits 120ms, and any index of
        // 7 or more waits 280ms.
        delay(index.coerceIn(0, 7) * 40L)
        appeared = true
    }
    AnimatedVisibility(
        visible = appeared,
        enter = fadeIn(tween(200)) + slideInVertically(tween(240)) { it / 8 },
    ) { content() }
}

/** The same 40ms steps as [AppearIn], capped at 8 items, for a lazy item's animateItem fades. */
fun staggerSpec(index: Int): FiniteAnimationSpec<Float> = tween(200, delayMillis = index.coerceIn(0, 7) * 40)
