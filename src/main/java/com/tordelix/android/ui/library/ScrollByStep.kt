/*
 * Suspends while scrolling the lazy list by the given pixels, negative toward the start.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollByStep(
    state: LazyListState,
    scroll: Float,
) {
    state.scrollBy(scroll)
}
