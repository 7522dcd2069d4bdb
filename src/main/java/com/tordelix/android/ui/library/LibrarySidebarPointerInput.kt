/*
 * Handles horizontal drags on the library screen. At the root (nestId null), a drag moves the
 * sidebar: start resets tracking, each move follows the finger with at most one haptic tick, and
 * end or cancel settles the sidebar open or closed. Inside a nest, the same gesture only adds up
 * distance and leaves the nest when the swipe is long enough. All state lives in the caller's
 * holders, shared with whatever draws the sidebar.
 */
package com.tordelix.android.ui.library

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.IosMotionAxis

internal class LibrarySidebarPointerInput(
    private val nestId: MutableState<String?>,
    private val sidebarDistance: MutableFloatState,
    private val sidebarMotion: IosMotionAxis,
    private val sidebarVelocity: VelocityTracker,
    private val sidebarDragging: MutableState<Boolean>,
    private val sidebarHaptic: MutableState<Boolean>,
    private val density: Density,
    private val sidebar: MutableState<Boolean>,
    private val view: View,
) {

    /**
     * Declared as a member extension, so it can only be called where this object and a
     * PointerInputScope are both receivers.
     */
    suspend fun PointerInputScope.invoke() {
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
                        this@LibrarySidebarPointerInput.density,
                        sidebarMotion,
                        sidebarVelocity,
                        sidebar,
                        sidebarDragging,
                    )
                } else {
                    // Inside a nest, a long enough swipe goes back out of it.
                    val distance = sidebarDistance.floatValue
                    // Distance is a signed sum of deltas, so only a net rightward swipe counts. At
                    // density 3 the threshold is 420px, and 600px right then 300px back totals
                    // 300px, which stays in the nest.
                    if (distance > with(density) { 140.dp.toPx() }) {
                        nestId.value = null
                    }
                }
            },
            onDragCancel = {
                if (nestId.value == null) {
                    // Passing true makes the sidebar go back to its current shown value instead of
                    // judging speed or position.
                    finishSidebarDrag(
                        this@LibrarySidebarPointerInput.density,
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
                        this@LibrarySidebarPointerInput.density,
                        view,
                        sidebarDistance,
                        sidebar,
                        sidebarHaptic,
                        change,
                        delta,
                    )
                } else {
                    // Consuming keeps other pointer handlers from reacting to this drag while
                    // inside a nest.
                    change.consume()
                    sidebarDistance.floatValue = sidebarDistance.floatValue + delta
                }
            },
        )
    }
}

/** The sidebar's width; its motion axis runs from 0 (closed) to this, in pixels. */
internal val SidebarWidth = 300.dp

/** A drag from the library root takes the sidebar under the finger. */
internal fun startSidebarDrag(
    motion: IosMotionAxis,
    velocity: VelocityTracker,
    dragging: MutableState<Boolean>,
    distance: MutableFloatState,
    haptic: MutableState<Boolean>,
) {
    // Clears samples from the previous gesture so they cannot affect this drag's fling speed.
    velocity.resetTracking()
    distance.floatValue = 0f
    // Resetting the flag allows exactly one haptic tick per drag.
    haptic.value = false
    dragging.value = true
    motion.beginDrag()
}

/**
 * Moves the sidebar with the finger, between closed and open. One haptic tick marks the point
 * past which letting go would change whether it is shown.
 */
internal fun moveSidebar(
    velocity: VelocityTracker,
    motion: IosMotionAxis,
    density: Density,
    view: View,
    distance: MutableFloatState,
    shown: MutableState<Boolean>,
    haptic: MutableState<Boolean>,
    change: PointerInputChange,
    amount: Float,
) {
    change.consume()
    // These samples are what calculateVelocity reads when the drag finishes.
    velocity.addPosition(change.uptimeMillis, change.position)
    distance.floatValue = distance.floatValue + amount
    val width = with(density) { SidebarWidth.toPx() }
    motion.dragBy(amount, 0f, width)
    // For example, with the sidebar closed and a width of 900px, the tick fires once the position
    // passes 450. The flag then stays set, so dragging back and forth does not tick again.
    if (!haptic.value && (motion.position > width / 2) != shown.value) {
        haptic.value = true
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

/**
 * Lets the sidebar go: a fast fling decides, otherwise whether it is more than half open. A
 * cancelled drag returns to the state it started from.
 */
internal fun finishSidebarDrag(
    density: Density,
    motion: IosMotionAxis,
    velocity: VelocityTracker,
    shown: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    cancelled: Boolean = false,
) {
    dragging.value = false
    val width = with(density) { SidebarWidth.toPx() }
    val fling = with(density) { 400.dp.toPx() }
    // Horizontal velocity in pixels per second; positive means moving right, toward open.
    val speed = velocity.calculateVelocity().x
    // Cancel is checked first, so even a fast fling cannot change the state. At density 3 the
    // fling threshold is 1200px/s: 1500 opens, -1500 closes, and 500 with the position at 600 of
    // 900 opens because 600 is past half.
    val open = when {
        cancelled -> shown.value
        speed > fling -> true
        speed < -fling -> false
        else -> motion.position > width / 2
    }
    // The shown flag is set before settling, so it already holds the target while the animation
    // runs.
    shown.value = open
    // The release speed is passed to settle along with the target of full width or 0.
    motion.settle(if (open) width else 0f, IosMotion.sheet(), speed)
}
