/*
 * Passes model.reading.auto three values: the auto-paging flag, a paused flag that is true when
 * controls show or the lifecycle is below RESUMED, and a reason label for the current state.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

import com.tordelix.android.comicmanager.models.Page

internal class AutoPagingUpdate(
    private val model: ReaderViewModel,
    private val pages: List<Page>,
    private val autoPaging: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val lifecycleState: State<Lifecycle.State>,
    private val current: MutableIntState,
) {
    fun run() {
        model.reading.auto(
            autoPaging.value,
            controls.value || !lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED),
            when {
                controls.value -> "controls"
                !lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED) -> "background"
                current.intValue == pages.lastIndex -> "end"
                else -> "manual"
            },
        )
    }

}
