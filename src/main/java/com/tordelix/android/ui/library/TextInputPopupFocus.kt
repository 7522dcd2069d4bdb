package com.tordelix.android.ui.library

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Needs a frame clock in the coroutine context, as LaunchedEffect provides.
 */
internal suspend fun requestTextInputFocus(focus: FocusRequester) {
    // Wait one frame before requesting focus.
    withFrameNanos {}
    focus.requestFocus()
}
