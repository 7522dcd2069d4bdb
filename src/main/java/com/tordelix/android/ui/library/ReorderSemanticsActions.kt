/*
 * Gives a comic's semantics two custom accessibility actions that move it one place up or down
 * through MoveComicByDelta, which commits the new order.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import kotlinx.coroutines.CoroutineScope

internal class ReorderSemanticsActions(
    val ordered: MutableState<List<Comic>>,
    val comic: Comic,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val nest: Nest,
    val comics: List<Comic>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Each label pairs with a delta of -1 or 1. The action returns MoveComicByDelta's result,
        // which is false when the comic is already at that end or missing.
        val actions = listOf(-1 to "上移", 1 to "下移").map { (delta, label) ->
            CustomAccessibilityAction(label) {
                MoveComicByDelta(
                    delta,
                    ordered,
                    comic,
                    scope,
                    graph,
                    nest,
                    comics,
                ).invoke()
            }
        }
        receiver.customActions = actions
    }
}
