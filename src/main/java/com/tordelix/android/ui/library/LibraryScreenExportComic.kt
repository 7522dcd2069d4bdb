package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic

/** 导出单个漫画的浮层内容。 */
internal class LibraryScreenExportComic(
    private val graph: AppGraph,
    private val exportingComicState: MutableState<Comic?>,
) : @Composable (Comic) -> Unit {
    @Composable
    override fun invoke(book: Comic) {
            // One comic is exported as a one-item list with treatAsNest false; dismissing clears
            // exportingComicState, which the context menu sets.
            ExportComicSheet(
                graph,
                title = book.title,
                comics = listOf(book),
                treatAsNest = false,
                onDismiss = { exportingComicState.value = null },
            )
    }
}
