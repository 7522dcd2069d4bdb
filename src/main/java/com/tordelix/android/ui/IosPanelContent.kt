/*
 * Lays out the sliding panel. Its width is capped at 640dp and its height at the maxHeight of the
 * enclosing constraints. The panel records its measured height into panelHeight, and the layer
 * block reads that height back to compute the slide offset. Opacity and offset both follow the
 * motion axis position.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.IosPanelContent(
    alignment: Alignment,
    motion: ModalMotion,
    content: @Composable ColumnScope.() -> Unit,
    panelHeight: MutableIntState,
) {
    // Worked offset for an 800px panel at position 0.5: bottom-aligned gives translationY 400,
    // TopCenter gives -400, and position 1 gives 0. Until onSizeChanged first fires, the offset
    // uses whatever value panelHeight already held. verticalScroll comes after heightIn, so
    // content taller than maxHeight scrolls inside the capped panel.
    Column(
        modifier = Modifier
            .align(alignment)
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .onSizeChanged { panelHeight.intValue = it.height }
            .graphicsLayer {
                // Slides in from the edge the panel is aligned to.
                translationY = (1f - motion.axis.position) *
                    panelHeight.intValue *
                    if (alignment == Alignment.TopCenter) -1f else 1f
                // Clamped for the same reason as the backdrop: alpha must stay within 0 to 1 even
                // if position leaves that range.
                alpha = motion.axis.position.coerceIn(0f, 1f)
            }
            .background(IosPalette.background)
            .testTag("ios-panel")
            .verticalScroll(rememberScrollState())
            .iosClick {},
        content = content,
    )
}
