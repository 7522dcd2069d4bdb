package com.tordelix.android.ui.library

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the pager has animated to page 1.
 */
internal suspend fun scrollToSecondTab(tabs: PagerState) {
    tabs.animateScrollToPage(1)
}

/** The cloud tab's selection: the pager animates to its second page. */
internal suspend fun selectCloudTab(tabs: PagerState) = scrollToSecondTab(tabs)
