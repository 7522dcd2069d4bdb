/*
 * Starts a drag by marking the comic as dragged. It sets the shared center to the midpoint of the
 * comic's item, e.g. offset 200 and size 80 give 240.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.tordelix.android.comicmanager.models.Comic

internal class DragStartCenterUpdate(
    val comic: Comic,
    val state: LazyListState,
    val dragging: MutableState<String?>,
    val center: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragging.value = comic.id
        // If the item is not visible, center keeps its previous value.
        state.layoutInfo.visibleItemsInfo.firstOrNull { it.key == comic.id }?.let { item ->
            center.floatValue = item.offset + (item.size / 2f)
        }
    }
}
