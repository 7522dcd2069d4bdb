/*
 * Handles each drag movement of one comic in a lazy list. It moves the shared center by the
 * vertical drag and moves the comic to the visible item containing that center. When the center
 * nears a viewport edge, it also scrolls the list. The center is set at drag start, so it must be
 * initialized before the first change arrives.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.tordelix.android.comicmanager.models.Comic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DragChangeHandler(
    val state: LazyListState,
    val pointerInput: PointerInputScope,
    val scope: CoroutineScope,
    val center: MutableFloatState,
    val ordered: MutableState<List<Comic>>,
    val comic: Comic,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        center.floatValue = center.floatValue + dragAmount.y
        // from is -1 once the comic has left the list, which skips the move.
        val from = ordered.value.indexOfFirst { it.id == comic.id }
        val target = state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            center.floatValue >= item.offset && center.floatValue < item.offset + item.size
        }
        if (from >= 0 && target != null && target.index != from) {
            val next = ordered.value.toMutableList()
            // The clamp is taken on the full list before removeAt shrinks it, and add accepts the
            // new size as an index, so the last position still fits.
            next.add(target.index.coerceIn(next.indices), next.removeAt(from))
            ordered.value = next
        }
        // Auto-scroll while the dragged item is near either edge of the viewport.
        val viewport = state.layoutInfo
        val margin = with(pointerInput) { 64.dp.toPx() }
        val scroll = when {
            // For example, with the 64dp margin, a center less than 64dp past the viewport start
            // gives an 18dp step toward the start.
            center.floatValue < viewport.viewportStartOffset + margin -> -with(pointerInput) { 18.dp.toPx() }
            center.floatValue > viewport.viewportEndOffset - margin -> with(pointerInput) { 18.dp.toPx() }
            else -> 0f
        }
        if (scroll != 0f) scope.launch { scrollByStep(state, scroll) }
    }
}
