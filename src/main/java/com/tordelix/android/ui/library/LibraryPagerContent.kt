/*
 * Picks what one library pager page shows. Tab 1 shows the cloud drives, or a placeholder that
 * opens the import popup when none are set up. Any other tab shows the local grid. The grid's
 * callbacks write straight into the MutableState holders passed in, so the caller owns selection,
 * nest navigation and menus. A storage summary is computed in the background and passed to the
 * grid, with an empty string until the first result.
 */
package com.tordelix.android.ui.library

import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.cloud.CloudLibrarySection
import com.tordelix.android.ui.cloud.CloudViewModel

@Composable
internal fun LibraryPagerContent(
    tab: Int,
    nestId: MutableState<String?>,
    graph: AppGraph,
    shown: List<LibraryItem>,
    selectedComic: MutableState<Comic?>,
    selectedNest: MutableState<Nest?>,
    premium: Boolean,
    recent: List<Comic>,
    context: Context,
    onRead: (String) -> Unit,
    cloud: CloudViewModel,
    importPopup: MutableState<Boolean>,
    comics: State<List<Comic>>,
    drives: State<List<CloudDrive>>,
    recentMenu: MutableState<Comic?>,
    library: LibraryViewModel,
) {
    // Only the value 1 picks the cloud page; 0 and any other value fall through to the local grid.
    if (tab == 1) {
        if (drives.value.isEmpty()) {
            // Tapping the placeholder sets importPopup, and the early return skips the cloud
            // section entirely.
            LibraryPlaceholder("点击开启漫画之旅") { importPopup.value = true }
            return
        }
        // remember(cloud) keeps the same function references across recompositions, so the section
        // only gets new callbacks when the view model instance changes.
        CloudLibrarySection(
            drives.value,
            remember(cloud) { cloud::selectDrive },
            remember(cloud) { cloud::refresh },
            remember(cloud) { cloud::openDirectory },
        )
    } else {
        // List equality is order-sensitive, so reordering comics changes the key too, while
        // editing a comic without changing ids does not.
        val ids = comics.value.map { it.id }
        // Keyed on the comics State object rather than its value, so one producer is reused while
        // the list changes and reads the latest list each time it runs.
        val producer = remember(comics, graph, premium, context) {
            LibraryScreenStorageProducer(premium, context, comics, graph)
        }
        // Recomputed whenever the set of comic ids changes.
        val storage by produceState("", ids, producer = producer)
        val tasks by library.tasks.collectAsStateWithLifecycle()
        // Only tasks in queued, parsing or failed reach the grid; tasks in any other state are
        // hidden.
        LibraryGrid(
            graph,
            shown,
            recent,
            comics.value,
            onRead,
            { nest -> nestId.value = nest },
            { comic -> selectedComic.value = comic },
            { nest -> selectedNest.value = nest },
            { importPopup.value = true },
            storage,
            { comic -> recentMenu.value = comic },
            tasks.filter { it.state in listOf("queued", "parsing", "failed") },
            library::retry,
        )
    }
}
