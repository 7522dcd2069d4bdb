package com.tordelix.android.ui.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Auto-scrolls the thumbnail strip so the active page's thumbnail (84.dp wide) sits centered.
 *
 * Waits a frame for the strip to lay out, then animate-scrolls to [bookCurrent].
 */
internal class ThumbnailScroll(
    private val thumbs: LazyListState,
    private val bookCurrent: Int,
    private val density: Density,
) {
    suspend fun run() {
        // Waits a frame so the viewport width is measured. Before layout it reads 0, giving no
        // centering.
        withFrameNanos { }
        // This must match the thumbnail width. For example, a density of 2.5 gives 210 px.
        val itemWidthPx = density.run { 84.dp.roundToPx() }
        val centering = ((thumbs.layoutInfo.viewportSize.width - itemWidthPx).coerceAtLeast(0)) / 2
        thumbs.animateScrollToItem(bookCurrent, thumbs.layoutInfo.beforeContentPadding - centering)
    }
}
