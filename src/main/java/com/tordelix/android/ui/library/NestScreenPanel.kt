/*
 * Shows a nest's comics in a side panel that closes by setting the shared listState flag to false.
 * The same flag is passed to NestScreenPanelContent so its close actions also hide the panel.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosSidePanel

@Composable
internal fun NestScreenPanel(
    listState: MutableState<Boolean>,
    graph: AppGraph,
    nest: Nest,
    comics: List<Comic>,
    onRead: (String) -> Unit,
    onComicMenu: (Comic) -> Unit,
) {
    IosSidePanel(
        onDismiss = remember { { listState.value = false } },
        content = { NestScreenPanelContent(graph, nest, comics, onRead, onComicMenu, listState) },
    )
}
