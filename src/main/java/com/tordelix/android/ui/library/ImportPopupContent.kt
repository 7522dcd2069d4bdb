package com.tordelix.android.ui.library

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.cloud.CloudViewModel
import kotlinx.coroutines.CoroutineScope

/** 「导入」popup：关闭时清掉 importPopup，内容交给 ImportPopupBody。 */
internal class ImportPopupContent(
    private val importPopup: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val tabs: PagerState,
    private val onImport: (String) -> Unit,
    private val nestId: MutableState<String>,
    private val cloud: CloudViewModel,
) {
    @Composable
    operator fun invoke(it: Unit) {
        // Outside dismissal only resets importPopup; the same flag, nestId and the other state are
        // passed to ImportPopupBody as they are.
        IosPanel(onDismiss = { importPopup.value = false }) {
            ImportPopupBody(importPopup, scope, tabs, onImport,
                nestId, cloud)
        }
    }
}
