package com.tordelix.android.ui.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.library.ExportComicSheet

/**
 * Sheet that exports only this comic. Dismissing the sheet sets exporting back to false.
 */
@Composable
internal fun ExportSheetContent(
    graph: AppGraph,
    comic: Comic,
    exporting: MutableState<Boolean>,
) {
    ExportComicSheet(
        graph = graph,
        title = comic.title,
        comics = listOf(comic),
        isNest = false,
        onDismiss = { exporting.value = false },
    )
}
