/*
 * Draws a full-screen black backdrop whose opacity follows the motion axis and which dismisses the
 * modal when tapped, then places the context-menu pane over it inside a window-safe pane. The
 * backdrop is emitted first so the pane draws on top of it.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer

@Composable
internal fun BoxWithConstraintsScope.IosContextMenuOverlay(
    motion: ModalMotion,
    content: @Composable ColumnScope.() -> Unit,
    preview: (@Composable () -> Unit)?,
) {
    // Remembered per motion, so the layer block is rebuilt only when motion changes. Any position
    // outside 0 to 1, such as 1.1, is clamped before it becomes alpha.
    val backdropAlpha: GraphicsLayerScope.() -> Unit = remember(motion) {
        { alpha = motion.axis.position.coerceIn(0f, 1f) }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(backdropAlpha)
            .background(Color.Black.copy(alpha = 0.22f))
            .iosClick(motion.dismiss),
    )
    // A null preview is passed on as an empty composable.
    WindowSafePane(content = {
        with(IosContextMenuPane(motion, content, preview ?: {})) { Render() }
    })
}
