/*
 * Feeds each newly settled pager page to the current progress callback.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

/** Reports progress whenever the pager settles on a different page. */
internal class SettledPageProgress(
    private val pager: PagerState,
    private val latestProgress: State<(Int) -> Unit>,
) {
    suspend operator fun invoke() {
        // The callback is read through its State on each emission, so a replaced lambda is used.
        // Repeats are dropped: 3, 3, 4 reports 3, then 4.
        snapshotFlow { pager.settledPage }.distinctUntilChanged().collect(ProgressCollector(latestProgress))
    }
}
