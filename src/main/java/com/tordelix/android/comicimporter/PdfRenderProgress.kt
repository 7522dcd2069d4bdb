package com.tordelix.android.comicimporter

internal suspend fun reportRenderProgress(
    value: Int,
    progress: suspend (Int) -> Unit,
) {
    // Halves render's own 5 to 90 onto the range after scanning's 45: 10 reports 50, 90 reports 90.
    progress(45 + value / 2)
}
