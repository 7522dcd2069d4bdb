package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import kotlinx.coroutines.CoroutineScope

internal class MoveComicByDelta(
    val delta: Int,
    val ordered: MutableState<List<Comic>>,
    val comic: Comic,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val nest: Nest,
    val comics: List<Comic>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val list = ordered.value
        val from = list.indexOfFirst { it.id == comic.id }
        val to = from + delta
        // Returns false and leaves the order untouched when the comic is no longer in the list, or
        // when the move would leave the list, e.g. the first comic with delta -1 gives -1.
        if (from < 0 || to !in ordered.value.indices) return false
        val next = ordered.value.toMutableList()
        next.add(to, next.removeAt(from))
        ordered.value = next
        // Persists only after an actual move.
        commit(
            scope,
            ordered,
            graph,
            nest,
            comics,
        )
        return true
    }
}
