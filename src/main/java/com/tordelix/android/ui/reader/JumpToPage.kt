/*
 * Turns a pending page request held in shared state into an actual pager move, then hands the
 * index it landed on to readerProgress so the reading position follows the jump.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.IosMotion
import kotlinx.coroutines.CoroutineScope

/** Performs the pending jump (animated when the config says so), reports progress, then clears the jump request. */
internal suspend fun CoroutineScope.jumpToPage(
    jump: MutableState<Int?>,
    pager: PagerState,
    config: MutableState<ReaderConfig>,
    displayedUnits: List<ReaderUnit>,
    displayedSources: List<Page>,
    units: MutableState<List<ReaderUnit>>,
    current: MutableIntState,
    sourcePageId: MutableState<String?>,
    sourceOffset: MutableDoubleState,
    model: ReaderViewModel,
) {
    // A null request means no jump is pending, so nothing scrolls, no progress is reported and the
    // state is left unchanged.
    val target = jump.value ?: return
    // Both scroll calls suspend until the pager reaches target, so the steps below run only after
    // the move.
    if (config.value.animated) pager.animateScrollToPage(target, animationSpec = IosMotion.ease()) else pager.scrollToPage(target)
    readerProgress(this, displayedUnits, displayedSources, units, current, sourcePageId, sourceOffset, model, target)
    // Cleared last, so the request stays non-null through the whole scroll and progress update.
    jump.value = null
}
