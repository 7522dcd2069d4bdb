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

/** 漫画长按菜单的浮层内容。 */
internal class LibraryScreenComicContextMenu(
    private val selectedComicState: MutableState<Comic?>,
    private val graph: AppGraph,
    private val selectedIdsState: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val initialState: MutableState<String?>,
    private val editState: MutableState<String?>,
    private val moveSheetState: MutableState<Boolean>,
    private val coverComicState: MutableState<Comic?>,
    private val exportingComicState: MutableState<Comic?>,
) : @Composable (Comic) -> Unit {
    @Composable
    override fun invoke(shownComic: Comic) {
            // Dismissing without choosing only clears selectedComicState. Deletion runs in the
            // passed-in scope, so it can keep going after this menu closes.
            IosContextMenu(
                onDismiss = { selectedComicState.value = null },
                headerContent = { ContextMenuHeader(thumbKey = shownComic.id) },
                menuContent = {
                    MenuRow("编辑信息", Icons.Rounded.Edit) {
                        // Every action first clears selectedComicState, which closes this menu,
                        // then sets the state that opens the next sheet; shownComic stays
                        // captured.
                        selectedComicState.value = null
                        // initialState carries the current title as the editor's starting text,
                        // and editState holds the id being edited.
                        initialState.value = shownComic.title
                        editState.value = shownComic.id
                    }
                    MenuRow("移动到...", Icons.Rounded.MoveUp) {
                        // The move sheet works on selectedIdsState, so it is narrowed to this one
                        // comic, replacing any existing multi-selection.
                        selectedIdsState.value = setOf(shownComic.id)
                        selectedComicState.value = null
                        moveSheetState.value = true
                    }
                    if (!shownComic.isPreset) MenuRow("更改封面...", Icons.Rounded.Image) {
                        // Reached only for comics that are not preset; preset comics never show
                        // this row.
                        selectedComicState.value = null
                        coverComicState.value = shownComic
                    }
                    MenuRow("导出...", Icons.Rounded.IosShare) {
                        selectedComicState.value = null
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
}
