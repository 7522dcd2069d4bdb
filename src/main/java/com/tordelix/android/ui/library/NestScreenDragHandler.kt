/*
 * Turns horizontal swipes into a change of the selected comic card. On drag start it records the
 * id of the card at the clamped selection and starts the motion axis. Each move consumes the
 * pointer change and feeds its delta to the axis. On release, the accumulated position is compared
 * with a threshold converted from dp to pixels to step the selection, and both end and cancel
 * release the card through nestReleaseCard. The selection, the dragged id and the threshold are
 * Compose state shared with the caller.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosMotionAxis

internal class NestScreenDragHandler(
    private val comics: List<Comic>,
    private val drag: IosMotionAxis,
    private val selectedIndex: MutableIntState,
    private val draggedComic: MutableState<String?>,
    private val density: Density,
    private val landscape: Boolean,
    private val cardThreshold: MutableState<Dp>,
) {
    suspend fun PointerInputScope.invoke() {
        // Assumes comics is non-empty, because both the index clamp and the modulo below need at
        // least one item.
        detectHorizontalDragGestures(
            onDragStart = { _ ->
                draggedComic.value = comics[
                    selectedIndex.intValue.coerceIn(comics.indices)
                ].id
                drag.beginDrag()
            },
            onDragEnd = {
                // Dragging past the threshold moves to the neighbouring card; portrait wraps around.
                val threshold = with(density) { cardThreshold.value.toPx() }
                if (drag.position < -threshold) {
                    // A position below minus the threshold means the card was swiped left, which
                    // moves to the next comic.
                    val next = selectedIndex.intValue + 1
                    selectedIndex.intValue =
                        if (landscape) {
                            // Landscape stops at the last card instead of wrapping.
                            next.coerceAtMost(comics.lastIndex)
                        } else {
                            // With 5 comics at index 4, next is 5, and 5 % 5 = 0, so the selection
                            // goes back to the first card.
                            next % comics.size
                        }
                } else if (drag.position > threshold) {
                    val previous = selectedIndex.intValue - 1
                    selectedIndex.intValue =
                        if (landscape) {
                            // Landscape stops at the first card; portrait adds size before the
                            // modulo, so index 0 with 5 comics gives (-1 + 5) % 5 = 4.
                            previous.coerceAtLeast(0)
                        } else {
                            (previous + comics.size) % comics.size
                        }
                }
                nestReleaseCard(drag, draggedComic)
            },
            onDragCancel = {
                nestReleaseCard(drag, draggedComic)
            },
            onHorizontalDrag = { change, amount ->
                change.consume()
                drag.dragBy(amount)
            },
        )
    }
}
