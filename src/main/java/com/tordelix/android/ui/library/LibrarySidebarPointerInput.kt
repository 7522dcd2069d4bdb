package com.tordelix.android.ui.library

import android.view.View
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosMotionAxis

/**
 * Horizontal drag handler. At the library root (nestId null), drags drive the sidebar. Inside a
 * nest, they only accumulate distance for leaving it.
 */
private class LibrarySidebarPointerInput(
    private val nestId: MutableState<String?>,
    private val sidebarDistance: MutableFloatState,
    private val sidebarMotion: IosMotionAxis,
    private val sidebarVelocity: VelocityTracker,
    private val sidebarDragging: MutableState<Boolean>,
    private val sidebarHaptic: MutableState<Boolean>,
    private val density: Density,
    private val sidebar: MutableState<Boolean>,
    private val view: View,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Distance is reset on every drag start, so each swipe is measured from zero in both
        // modes.
        detectHorizontalDragGestures(
            onDragStart = {
                sidebarDistance.floatValue = 0f
                if (nestId.value == null) {
                    startSidebarDrag(
                        sidebarMotion,
                        sidebarVelocity,
                        sidebarDragging,
                        sidebarDistance,
                        sidebarHaptic,
                    )
                }
            },
            onDragEnd = {
                if (nestId.value == null) {
                    finishSidebarDrag(
                        density,
                        sidebarMotion,
                        sidebarVelocity,
                        sidebar,
                        sidebarDragging,
                    )
                } else {
                    // Inside a nest, a long enough swipe goes back out of it.
                    val distance = sidebarDistance.floatValue
                    // Converting through density gives the same physical length on every screen.
                    // Deltas are summed with sign, so only a net rightward swipe beyond 140dp
                    // exits. A cancelled drag never exits.
                    if (distance > with(density) { 140.dp.toPx() }) {
                        nestId.value = null
                    }
                }
            },
            onDragCancel = {
                if (nestId.value == null) {
                    // Differs from the end path only by the trailing true.
                    finishSidebarDrag(
                        density,
                        sidebarMotion,
                        sidebarVelocity,
                        sidebar,
                        sidebarDragging,
                        true,
                    )
                }
            },
            onHorizontalDrag = { change, delta ->
                if (nestId.value == null) {
                    moveSidebar(
                        sidebarVelocity,
                        sidebarMotion,
                        density,
                        view,
                        sidebarDistance,
                        sidebar,
                        sidebarHaptic,
                        change,
                        delta,
                    )
                } else {
                    // Consuming the change keeps other handlers from reacting to the drag while
                    // inside a nest.
                    change.consume()
                    sidebarDistance.floatValue = sidebarDistance.floatValue + delta
                }
            },
        )
    }
}
