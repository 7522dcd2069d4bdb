package com.tordelix.android.ui.sidebar

import androidx.compose.runtime.MutableState
import com.tordelix.android.ui.ToastManager

private class NoticeToast(
    private val notice: MutableState<String?>,
) {
    /**
     * Clearing after showing means each notice toasts once. Null means nothing is pending.
     */
    fun show() {
        notice.value?.let { ToastManager.show(it); notice.value = null }
    }
}

// Run from the sheet's LaunchedEffect on each new notice.
internal fun feedbackNoticeEffect(notice: MutableState<String?>) = NoticeToast(notice).show()
