package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

/**
 * Sets the same three states as a successful BookPositionJump, but never changes the comic.
 */
internal class ReaderUnitJump(
    private val unit: IndexedValue<ReaderUnit>,
    private val jumpState: MutableState<Int?>,
    private val autoPagingState: MutableState<Boolean>,
    private val controlsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        jumpState.value = unit.index
        autoPagingState.value = false
        controlsState.value = false
    }
}
