package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.nestComicOrder

/** 导出圈子的浮层内容。 */
internal class LibraryScreenExportNest(
    private val graph: AppGraph,
    private val comicsState: State<List<Comic>>,
    private val exportingNestState: MutableState<Nest?>,
) : @Composable (Nest) -> Unit {
    @Composable
    override fun invoke(nest: Nest) {
            // Only comics whose nestId matches this nest are exported, ordered by nestComicOrder;
            // an empty nest passes an empty list, re-read from comicsState each recomposition.
            ExportComicSheet(
                graph,
                title = nest.name,
                comics = comicsState.value.filter { it.nestId == nest.id }
                    .sortedWith(nestComicOrder),
                treatAsNest = true,
                onDismiss = { exportingNestState.value = null },
            )
    }
}
