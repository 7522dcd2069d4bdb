/*
 * Lays out a side panel pinned to the end edge inside the safe drawing area. It slides
 * horizontally as the motion axis position changes. Its width is measured in dp for layout and
 * converted to pixels for the slide offset, and its content is stacked top-aligned below the
 * status bar.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf

@Composable
internal fun BoxScope.IosSidePanelWindow(
    density: Density,
    motion: ModalMotion,
    content: @Composable ColumnScope.() -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // Capped at 300 dp, but never wider than the space left after safe drawing insets.
        val panelWidth = minOf(300.dp, maxWidth)
        // translationX works in pixels, so the dp width is converted with the given density.
        val width = with(density) { panelWidth.toPx() }
        // The offset is (1 - position) × width. At position 1 the panel sits in place, at 0 it is
        // pushed fully past the end edge, and with a 900 px width a position of 0.5 shifts it by
        // 450 px.
        Column(
            modifier = iosClick(
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(panelWidth)
                    .graphicsLayer { translationX = (1f - motion.axis.position) * width }
                    .clip(RoundedCornerShape(topStart = 30.dp, bottomStart = 30.dp))
                    .background(IosPalette.background),
                {}
            )
                .statusBarsPadding()
                .padding(top = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
