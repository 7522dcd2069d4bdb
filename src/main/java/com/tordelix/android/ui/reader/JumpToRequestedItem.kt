/*
 * Performs a pending jump: when jump holds an item index, the list scrolls there, animated if the
 * reader config asks, then readerProgress is called with that index and the shared reader state,
 * and the request is cleared.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

import kotlinx.coroutines.CoroutineScope

internal suspend fun jumpToRequestedItem(
    jump: MutableState<Int?>,
    list: LazyListState,
    config: MutableState<ReaderConfig>,
    scope: CoroutineScope,
    displayedUnits: List<ReaderUnit>,
    displayedSources: List<Page>,
    units: MutableState<List<ReaderUnit>>,
    current: MutableIntState,
    sourcePageId: MutableState<String?>,
    sourceOffset: MutableDoubleState,
    model: ReaderViewModel,
) {
    val target = jump.value ?: return
    if (config.value.animated) list.animateScrollToItem(target) else list.scrollToItem(target)
    readerProgress(
        scope,
        displayedUnits,
        displayedSources,
        units,
        current,
        sourcePageId,
        sourceOffset,
        model,
        target,
    )
    // Cleared last, so if the suspending scroll is cancelled the request stays set.
    jump.value = null
}
