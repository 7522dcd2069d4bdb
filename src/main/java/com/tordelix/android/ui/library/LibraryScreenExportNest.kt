/*
 * Opens the export sheet for a whole nest, passing only the comics whose nestId matches it, sorted
 * by nestComicOrder, with isNest true.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.nestComicOrder

/** The overlay content for exporting a nest. */
@Composable
internal fun LibraryScreenExportNest(
    nest: Nest,
    graph: AppGraph,
    comicsState: State<List<Comic>>,
    exportingNestState: MutableState<Nest?>,
) {
        // The list is rebuilt from comicsState each time this runs; an empty nest passes an empty
        // list, and dismissing clears exportingNestState.
        ExportComicOptionsSheet(
            graph,
            title = nest.name,
            comics = comicsState.value.filter { it.nestId == nest.id }
                .sortedWith(nestComicOrder),
            isNest = true,
            onDismiss = { exportingNestState.value = null },
        )
}
