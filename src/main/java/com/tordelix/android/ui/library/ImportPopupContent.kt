package com.tordelix.android.ui.library

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.cloud.CloudViewModel
import kotlinx.coroutines.CoroutineScope

/** The import popup: closing it clears importPopup, and ImportSourcesPanel draws the content. */
@Composable
internal fun ImportPopupContent(
    importPopup: MutableState<Boolean>,
    scope: CoroutineScope,
    tabs: PagerState,
    onImport: (String?) -> Unit,
    nestId: MutableState<String?>,
    cloud: CloudViewModel,
) {
    // Outside dismissal only resets importPopup; the same flag, nestId and the other state are
    // passed to ImportSourcesPanel as they are.
    IosPanel(onDismiss = { importPopup.value = false }) {
        ImportSourcesPanel(importPopup, scope, tabs, onImport, nestId, cloud)
    }
}
