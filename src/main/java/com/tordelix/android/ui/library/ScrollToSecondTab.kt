package com.tordelix.android.ui.library

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the pager has animated to page 1.
 */
internal suspend fun scrollToSecondTab(tabs: PagerState) {
    tabs.animateScrollToPage(1)
}
