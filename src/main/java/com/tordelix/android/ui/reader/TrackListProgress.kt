/*
 * Calls the latest progress callback with the list's first visible item index each time that index
 * changes, suspending until the collecting coroutine is cancelled.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun trackListProgress(
    list: LazyListState,
    latestProgress: State<(Int) -> Unit>,
) = snapshotFlow { list.firstVisibleItemIndex }
    .distinctUntilChanged()
    .collect { latestProgress.value.invoke(it) }
