/*
 * Ends a drag by clearing the dragged id. It then passes the scope, the reordered list state, the
 * graph, the nest and the original comics to commit.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import kotlinx.coroutines.CoroutineScope

internal class DragEndHandler(
    val dragging: MutableState<String?>,
    val scope: CoroutineScope,
    val ordered: MutableState<List<Comic>>,
    val graph: AppGraph,
    val nest: Nest,
    val comics: List<Comic>,
) : () -> Unit {
    override fun invoke() {
        dragging.value = null
        commit(
            scope,
            ordered,
            graph,
            nest,
            comics,
        )
    }
}
