package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic

/** The overlay content for exporting a single comic. */
@Composable
internal fun LibraryScreenExportComic(
    book: Comic,
    graph: AppGraph,
    exportingComicState: MutableState<Comic?>,
) {
        // One comic is exported as a one-item list with isNest false; dismissing clears
        // exportingComicState, which the context menu sets.
        ExportComicOptionsSheet(
            graph,
            title = book.title,
            comics = listOf(book),
            isNest = false,
            onDismiss = { exportingComicState.value = null },
        )
}
