package com.tordelix.android.ui.library

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the pager has animated to page 0.
 */
internal suspend fun scrollToFirstTab(tabs: PagerState) {
    tabs.animateScrollToPage(0)
}

/** The local tab's selection: the pager animates to its first page. */
internal suspend fun selectLocalTab(tabs: PagerState) = scrollToFirstTab(tabs)
