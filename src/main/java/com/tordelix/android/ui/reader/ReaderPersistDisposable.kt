/*
 * On dispose, hands the unit at the current index to the persist callback that latestPersist holds
 * at that moment. Nothing happens if the index is outside the list.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ReaderPersistDisposable(
    private val units: MutableState<List<ReaderUnit>>,
    private val current: MutableIntState,
    private val latestPersist: State<(ReaderUnit) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        units.value.getOrNull(current.intValue)?.let(latestPersist.value)
    }

}
