package com.tordelix.android.ui.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.library.ExportComicSheet

/**
 * Sheet that exports only this comic. Its Unit argument is ignored, and dismissing the sheet sets
 * exporting back to false.
 */
private class ExportSheetContent(
    private val graph: AppGraph,
    private val comic: Comic,
    private val exporting: MutableState<Boolean>,
) : @Composable (Unit) -> Unit {
    @Composable
    override fun invoke(it: Unit) {
        ExportComicSheet(
            graph = graph,
            title = comic.title,
            comics = listOf(comic),
            pickAll = false,
            onDismiss = { exporting.value = false },
        )
    }
}
