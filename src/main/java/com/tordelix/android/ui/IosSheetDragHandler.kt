/*
 * Turns vertical drags on a sheet handle into motion changes. Downward drag distance accumulates
 * in pixels and feeds a velocity tracker. The same drag moves the axis position down by its share
 * of the sheet height. When the drag ends, the handler either dismisses the sheet or springs it
 * back to position 1.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class IosSheetDragHandler(
    private val motion: ModalMotion,
    private val tracker: VelocityTracker,
    private val distance: MutableFloatState,
    private val density: Density,
    private val heightPx: Float,
) {

    /**
     * Nothing is detected while the modal is hidden.
     */
    suspend fun PointerInputScope.invoke() {
        if (!motion.visible) {
            return
        }

        // Each drag start resets distance and the tracker. The tracker is fed the cumulative
        // distance, so a positive y velocity means moving down. A 100px drag down on an 800px
        // sheet lowers position by 0.125.
        detectVerticalDragGestures(
            onDragStart = {
                motion.axis.beginDrag()
                distance.floatValue = 0f
                tracker.resetTracking()
            },
            onVerticalDrag = { change, drag ->
                change.consume()
                distance.floatValue += drag
                tracker.addPosition(change.uptimeMillis, Offset(0f, distance.floatValue))
                motion.axis.dragBy(-drag / heightPx, -1f, 1f)
            },
            onDragCancel = {
                motion.axis.settle(1f, IosMotion.sheet())
            },
            onDragEnd = {
                val velocity = tracker.calculateVelocity().y
                when {
                    // Dismisses the sheet after more than 180dp of net downward travel.
                    distance.floatValue > with(density) { 180.dp.toPx() } -> motion.dismiss()
                    // A shorter drag also dismisses if it ends net downward and moves faster than
                    // 900dp per second. Otherwise the sheet settles to 1, with velocity converted
                    // to position units per second; an upward 1600px/s release on an 800px sheet
                    // starts at +2.
                    distance.floatValue > 0f && velocity > with(density) { 900.dp.toPx() } -> motion.dismiss()
                    else -> motion.axis.settle(1f, IosMotion.sheet(), -velocity / heightPx)
                }
            },
        )
    }
}

/** The pointer-input block of a sheet's drag handle. */
internal fun sheetDragHandler(
    motion: ModalMotion,
    tracker: VelocityTracker,
    distance: MutableFloatState,
    density: Density,
    heightPx: Float,
): suspend PointerInputScope.() -> Unit = { with(IosSheetDragHandler(motion, tracker, distance, density, heightPx)) { invoke() } }
