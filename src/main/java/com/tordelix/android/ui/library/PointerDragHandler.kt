/*
 * Wires the long-press drag gesture of one comic row to four handlers. Start sets the dragged id
 * and center, each change reorders and scrolls, end commits, and cancel restores the original
 * comics. All four share the same dragging, center and ordered states, so each change relies on
 * the center set at start.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import kotlinx.coroutines.CoroutineScope

internal class PointerDragHandler(
    val comic: Comic,
    val state: LazyListState,
    val dragging: MutableState<String?>,
    val center: MutableFloatState,
    val scope: CoroutineScope,
    val ordered: MutableState<List<Comic>>,
    val graph: AppGraph,
    val nest: Nest,
    val comics: List<Comic>,
) {
    suspend fun PointerInputScope.invoke() {
        // The handlers are positional in the order start, end, cancel, drag, so swapping two would
        // mismatch callbacks; this scope is passed on for dp conversions.
        detectDragGesturesAfterLongPress(
            DragStartCenterUpdate(
                comic,
                state,
                dragging,
                center,
            ),
            DragEndHandler(
                dragging,
                scope,
                ordered,
                graph,
                nest,
                comics,
            ),
            DragCancelHandler(
                comics,
                dragging,
                ordered,
            ),
            DragChangeHandler(
                state = state,
                pointerInput = this,
                scope = scope,
                center = center,
                ordered = ordered,
                comic = comic,
            ),
        )
    }
}
