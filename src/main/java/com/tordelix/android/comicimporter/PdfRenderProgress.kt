package com.tordelix.android.comicimporter

internal suspend fun reportRenderProgress(
    index: Int,
    progress: suspend (Int) -> Unit,
) {
    // Integer division advances one percent every two pages: index 10 reports 50.
    val renderProgress = 45 + index / 2
    progress(renderProgress)
}
