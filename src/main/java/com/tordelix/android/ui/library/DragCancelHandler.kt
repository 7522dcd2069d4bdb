/*
 * Cancels a drag by clearing the dragged comic's id and restoring the ordered list to the comics
 * given at construction.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic

internal class DragCancelHandler(
    val comics: List<Comic>,
    val dragging: MutableState<String?>,
    val ordered: MutableState<List<Comic>>,
) : () -> Unit {
    override fun invoke() {
        dragging.value = null
        ordered.value = comics
    }
}
