package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosContextMenu
import kotlinx.coroutines.CoroutineScope

/** 漫画长按菜单的浮层内容。 */
@Composable
internal fun LibraryScreenComicContextMenu(
    shownComic: Comic,
    selectedComicState: MutableState<Comic?>,
    graph: AppGraph,
    selectedIdsState: MutableState<Set<String>>,
    scope: CoroutineScope,
    model: LibraryViewModel,
    initialState: MutableState<String>,
    editState: MutableState<String?>,
    moveSheetState: MutableState<Boolean>,
    coverComicState: MutableState<Comic?>,
    exportingComicState: MutableState<Comic?>,
) {
    // Dismissing without choosing only clears selectedComicState. The actions are the
    // library menu's (LibraryMenuActions): rename sets the edit key "renameComic" with the
    // current title as the editor's starting text, move narrows selectedIdsState to this one
    // comic, preset comics get no cover row, and delete asks for confirmation first.
    IosContextMenu(
        onDismiss = { selectedComicState.value = null },
        preview = { ContextMenuHeader(graph, shownComic) },
    ) {
        LibraryMenuActions(
            shownComic, scope, model, graph, initialState, editState, moveSheetState,
            selectedComicState, coverComicState, exportingComicState, selectedIdsState,
        )
    }
}
