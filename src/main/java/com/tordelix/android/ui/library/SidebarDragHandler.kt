/*
 * Turns horizontal drag gestures into sidebar motion. One instance holds the motion axis, the
 * velocity tracker, the density, the view and the Compose state cells, and passes them to
 * startSidebarDrag, moveSidebar and finishSidebarDrag. Each drag runs start, then any number of
 * moves, then either end or cancel. The end and cancel paths differ only in cancelled = true.
 */
package com.tordelix.android.ui.library

import android.view.View
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import com.tordelix.android.ui.IosMotionAxis

internal class SidebarDragHandler(
    private val sidebarMotion: IosMotionAxis,
    private val sidebarVelocity: VelocityTracker,
    private val sidebarDragging: MutableState<Boolean>,
    private val sidebarDistance: MutableFloatState,
    private val sidebarHaptic: MutableState<Boolean>,
    private val density: Density,
    private val sidebar: MutableState<Boolean>,
    private val view: View
) {
    /**
     * invoke is a member extension, so it can only be called where a SidebarDragHandler and a
     * PointerInputScope are both in scope. It suspends while detectHorizontalDragGestures keeps
     * handling gestures, until the pointer input scope is cancelled.
     */
    suspend fun PointerInputScope.invoke() {
        // The density argument is qualified with this@SidebarDragHandler because PointerInputScope
        // is itself a Density. An unqualified density would resolve to that receiver's Float
        // property, not to this handler's Density.
        detectHorizontalDragGestures(
            onDragStart = {
                startSidebarDrag(
                    motion = sidebarMotion,
                    velocity = sidebarVelocity,
                    dragging = sidebarDragging,
                    distance = sidebarDistance,
                    haptic = sidebarHaptic
                )
            },
            onDragEnd = {
                finishSidebarDrag(
                    density = this@SidebarDragHandler.density,
                    motion = sidebarMotion,
                    velocity = sidebarVelocity,
                    shown = sidebar,
                    dragging = sidebarDragging
                )
            },
            onDragCancel = {
                finishSidebarDrag(
                    density = this@SidebarDragHandler.density,
                    motion = sidebarMotion,
                    velocity = sidebarVelocity,
                    shown = sidebar,
                    dragging = sidebarDragging,
                    cancelled = true
                )
            },
            onHorizontalDrag = { change, amount ->
                moveSidebar(
                    velocity = sidebarVelocity,
                    motion = sidebarMotion,
                    density = this@SidebarDragHandler.density,
                    view = view,
                    distance = sidebarDistance,
                    shown = sidebar,
                    haptic = sidebarHaptic,
                    change = change,
                    amount = amount
                )
            }
        )
    }
}
