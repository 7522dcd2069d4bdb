package com.tordelix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tordelix.android.comicimporter.ComicImportPasswordMediator

/**
 * 把 ComicImportPasswordMediator 的请求以 iOS 动画弹层呈现。
 */
@Composable
fun ImportPasswordHost() {
    // Collection pauses while the lifecycle is below STARTED.
    val request by ComicImportPasswordMediator.request.collectAsStateWithLifecycle()

    // A null request draws no dialog.
    IosPresentation(request) { shown ->
        shown?.let { PasswordDialog(it) }
    }
}
