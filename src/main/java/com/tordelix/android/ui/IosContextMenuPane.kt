/*
 * Lays out an iOS-style context menu inside a parent Box: a preview thumbnail above a rounded
 * panel of menu rows, centered in the safe drawing area. Render reads motion.axis.position inside
 * a graphicsLayer block, so the pane scales and fades as the modal motion advances. The preview
 * and content lambdas are supplied by the caller and composed in that order, separated by a fixed
 * gap.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal class IosContextMenuPane(
    private val motion: ModalMotion,
    private val content: @Composable ColumnScope.() -> Unit,
    private val preview: @Composable () -> Unit,
) {
    @Composable
    fun BoxScope.Render() {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
                    // The preview may use at most 40% of the available height, and never more than
                    // 280dp; for example, 600dp gives 240dp, while 800dp gives 320dp, which is
                    // then capped to 280dp.
                    val maxPreviewHeight = maxHeight * 0.4f
                    // The whole stack scrolls when preview plus rows exceed the limit, which is
                    // the available height minus 32dp, floored at 0dp so a 20dp space yields 0dp
                    // rather than a negative bound.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 280.dp)
                            .fillMaxWidth()
                            .heightIn(max = (maxHeight - 32.dp).coerceAtLeast(0.dp))
                            .verticalScroll(rememberScrollState())
                            // Scales from 85% to full size and fades in as the modal motion advances
                            .graphicsLayer {
                                // Position 0 gives 0.85, 0.5 gives 0.925 and 1 gives 1.0. Scale is
                                // not clamped, so it follows position directly, whereas alpha
                                // below is held to the range 0 to 1.
                                val s = 0.85f + 0.15f * motion.axis.position
                                scaleX = s; scaleY = s
                                alpha = motion.axis.position.coerceIn(0f, 1f)
                            },
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Preview content larger than this fixed-width box is cut at its bounds
                        // and pinned to the top-left.
                        Box(
                            modifier = Modifier
                                .width(150.dp)
                                .heightIn(max = maxPreviewHeight.coerceAtMost(280.dp))
                                .clipToBounds(),
                            contentAlignment = Alignment.TopStart,
                        ) { preview() }
                        Spacer(Modifier.height(12.dp))
                        // Menu rows fill the pane's width on the shared background with 12dp
                        // rounded corners.
                        Column(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(IosPalette.background).iosClick({}),
                            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                        ) { content() }
                    }
                }

    }

}
