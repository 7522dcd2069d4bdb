/*
 * Draws a sheet modal as a full-screen dimmed backdrop that fades with the motion axis, with the
 * sheet pane layered above it. Tapping the backdrop runs motion.dismiss.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceIn

@Composable
internal fun BoxWithConstraintsScope.IosSheetBoxContent(
    motion: ModalMotion,
    avoidIme: Boolean,
    density: Density,
    velocity: VelocityTracker,
    content: @Composable ColumnScope.() -> Unit,
    distance: MutableFloatState,
    fillHeight: Boolean = true,
) {
    // Position is clamped to 0..1 before it becomes alpha, so any axis value outside that range
    // still gives a valid opacity.
    Box(
        iosClick(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = motion.axis.position.coerceIn(0f, 1f) }
                .background(Color.Black.copy(alpha = 0.55f)),
            motion.dismiss
        )
    )
    // Declared after the backdrop, so the pane draws on top of it and receives touches first.
    WindowSafePane {
        IosSheetPane(avoidIme, density, motion, velocity, content, distance, fillHeight)
    }
}
