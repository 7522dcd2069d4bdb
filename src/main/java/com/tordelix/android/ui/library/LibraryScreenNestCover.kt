/*
 * Draws a nest's cover from the comics in comicsState that belong to it.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

/** The nest cover content. */
@Composable
internal fun LibraryScreenNestCover(
    graph: AppGraph,
    shownNest: Nest,
    comicsState: State<List<Comic>>,
) {
    // Filtering keeps comicsState's order, because unlike the nest export, nestComicOrder is not
    // applied here.
    NestCover(
        graph, shownNest,
        comicsState.value.filter { it.nestId == shownNest.id },
    )
}
