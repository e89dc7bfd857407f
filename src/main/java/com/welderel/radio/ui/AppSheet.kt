/*
 * Draws a modal bottom sheet over a full-screen scrim and reports a press-and-release outside the
 * panel through onDismiss. The panel's bounds are recorded in shared state each time it is laid
 * out. The pointer handler reads those bounds to decide whether a press counts as outside. A
 * television profile changes the scrim, placement, shape and insets.
 */
package com.welderel.radio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 自定义底部抽屉：在面板外按下并抬起时触发 onDismiss，
// 由调用方决定是否真的把 visible 置 false。
private val PanelShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)

@Composable
fun AppSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    maxWidth: Dp = 560.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Holds the panel's last measured bounds. It starts empty, so until the first layout every
    // press counts as outside.
    var panelBounds by remember { mutableStateOf(Rect.Zero) }
    val isTelevision = rememberDeviceProfile().isTelevision
    // Both remember-style calls sit above this return, so they run on every composition and
    // panelBounds keeps its value while the sheet is hidden.
    if (!visible) return

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    // The Initial pass lets this parent see each press before the scrim or panel
                    // content does, so an outside press can be consumed before any child reacts.
                    val initialDown = awaitPointerEvent(PointerEventPass.Initial)
                        .changes
                        .firstOrNull { it.changedToDownIgnoreConsumed() }
                        ?: return@awaitEachGesture
                    // A press inside the panel returns without consuming anything, so the panel
                    // content handles it normally.
                    if (panelBounds.contains(initialDown.position)) return@awaitEachGesture

                    // 面板外的按下：吞掉后续事件，直到抬起
                    initialDown.consume()
                    // The loop consumes every change until any pointer lifts, so a drag that
                    // starts outside never reaches the content underneath.
                    while (true) {
                        val current = awaitPointerEvent(PointerEventPass.Initial)
                        current.changes.forEach { it.consume() }
                        if (current.changes.any { it.changedToUpIgnoreConsumed() }) break
                    }
                    // Dismissal fires on release, not on the initial press.
                    onDismiss()
                }
            },
    ) {
        // This leaves a margin above the panel. With maxHeight of 800dp, the cap is 752dp on a
        // phone and 736dp on a television.
        val availableHeight = maxHeight * if (isTelevision) 0.92f else 0.94f
        val panelShape = if (isTelevision) RoundedCornerShape(16.dp) else PanelShape
        // On television the scrim is the opaque background colour, which hides whatever is behind
        // it. Elsewhere it is 32% black.
        val scrimColor = if (isTelevision) {
            MaterialTheme.colorScheme.background
        } else {
            Color.Black.copy(alpha = 0.32f)
        }
        Box(Modifier.fillMaxSize().background(scrimColor))
        // On a 1000dp-wide television, 0.94 gives 940dp of width, but widthIn caps the panel at
        // 560dp by default.
        Column(
            modifier = Modifier
                .align(if (isTelevision) Alignment.Center else Alignment.BottomCenter)
                .widthIn(max = maxWidth)
                .fillMaxWidth(if (isTelevision) 0.94f else 1f)
                .heightIn(max = availableHeight)
                .onGloballyPositioned { panelBounds = it.boundsInRoot() }
                .background(MaterialTheme.colorScheme.surface, panelShape)
                .then(if (isTelevision) Modifier.border(1.dp, MaterialTheme.colorScheme.outline, panelShape) else Modifier)
                .windowInsetsPadding(
                    if (isTelevision) {
                        WindowInsets.safeDrawing
                    } else {
                        // On phones the panel is padded for the navigation bar and keyboard, so
                        // the content sits above the keyboard when it is open.
                        WindowInsets.navigationBars.union(WindowInsets.ime)
                    }
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
