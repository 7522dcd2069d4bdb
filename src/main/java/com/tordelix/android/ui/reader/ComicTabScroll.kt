package com.tordelix.android.ui.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

import com.tordelix.android.comicmanager.models.Comic

/**
 * Auto-scrolls the comic tab strip [comicTabs] so the active tab — at [comic]'s index within
 * [siblings] — sits centered.
 *
 * A LazyRow only realizes items near the viewport, so the active tab may not be measured yet.
 * Step 1 jumps close, waits a frame for realization, then step 2 animate-centers.
 */
internal class ComicTabScroll(
    private val siblings: List<Comic>,
    private val comicTabs: LazyListState,
    private val comic: Comic,
) {
    suspend fun run() {
        val index = siblings.indexOfFirst { it.id == comic.id }
        if (index < 0) return
        comicTabs.scrollToItem(index)
        // Waits one frame so the tab at index is laid out and measured; without it itemWidth may
        // fall back to 0 and the tab ends up off-center.
        withFrameNanos { }
        val itemWidth = comicTabs.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size ?: 0
        // For example, a 1080 px viewport and a 200 px tab give 440, which the negative offset
        // uses to move the tab to the middle.
        val centering = ((comicTabs.layoutInfo.viewportSize.width - itemWidth).coerceAtLeast(0)) / 2
        comicTabs.animateScrollToItem(index, comicTabs.layoutInfo.beforeContentPadding - centering)
    }
}
