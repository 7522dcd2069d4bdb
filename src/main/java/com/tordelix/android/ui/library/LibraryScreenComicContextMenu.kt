/*
 * Builds the long-press menu for one comic, where each row first clears selectedComicState and
 * then passes its job to shared state or the view model. Rename writes initialState and editState,
 * move writes selectedIdsState and moveSheetState, cover and export store the comic in their own
 * state, and delete launches model.delete in scope. Preset comics get no cover row.
 */
package com.tordelix.android.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.MoveUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosContextMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The overlay content of a comic's long-press menu. */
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
            // Dismissing without picking a row also clears selectedComicState, the same first step
            // each row takes.
            IosContextMenu(
                onDismiss = { selectedComicState.value = null },
                headerContent = { ContextMenuHeader(graph, shownComic) },
                menuContent = {
                    MenuRow("编辑信息", Icons.Rounded.Edit) {
                        selectedComicState.value = null
                        // initialState carries the current title as the editor's starting text,
                        // and editState names the edit: renaming this comic.
                        initialState.value = shownComic.title
                        editState.value = "renameComic"
                    }
                    MenuRow("移动到...", Icons.Rounded.MoveUp) {
                        // The move sheet acts on selectedIdsState, so the set is replaced with
                        // only this comic's id before the sheet opens, which drops any earlier
                        // selection.
                        selectedIdsState.value = setOf(shownComic.id)
                        selectedComicState.value = null
                        moveSheetState.value = true
                    }
                    if (!shownComic.isPreset) MenuRow("更改封面...", Icons.Rounded.Image) {
                        selectedComicState.value = null
                        coverComicState.value = shownComic
                    }
                    MenuRow("导出...", Icons.Rounded.IosShare) {
                        selectedComicState.value = null
                        // The exported comic stays in exportingComicState until
                        // LibraryScreenExportComic clears it on dismiss.
                        exportingComicState.value = shownComic
                    }
                    MenuRow(
                        "删除",
                        Icons.Outlined.Delete,
                        destructive = true,
                        onClick = {
                            selectedComicState.value = null
                            scope.launch { model.delete(shownComic.id) }
                        },
                    )
                },
            )
}
