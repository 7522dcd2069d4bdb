/*
 * Builds the long-press menu for one library comic. LibraryComicMenu wraps IosContextMenu around a
 * cover preview and fills it with LibraryMenuActions. Most rows only write to state the caller
 * passes in (edit keys, initial text, selected ids, the move-sheet flag, the cover and export
 * targets), so whatever reacts to that state sits outside these functions. The rows shown depend
 * on the comic's nestId, isPreset and lastReadAt.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosContextMenu
import com.tordelix.android.purchase.AccessReason
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rows depend on nestId: a comic outside a nest gets create and add rows, and one inside gets move
 * and remove rows. Add and move share one path: the selection becomes just this comic and the move
 * sheet opens.
 */
@Composable
internal fun ColumnScope.LibraryMenuActions(
    comic: Comic,
    scope: CoroutineScope,
    model: LibraryViewModel,
    graph: AppGraph,
    initial: MutableState<String>,
    edit: MutableState<String?>,
    moveSheet: MutableState<Boolean>,
    selectedComic: MutableState<Comic?>,
    coverComic: MutableState<Comic?>,
    exportingComic: MutableState<Comic?>,
    selectedIds: MutableState<Set<String>>,
) {
    if (comic.nestId == null) {
        // The comic's title becomes the initial text before the edit key is set.
        MenuRow("新建漫画集", Icons.Outlined.CreateNewFolder, onClick = {
            initial.value = comic.title
            edit.value = "createNest"
        })
        MenuRow("添加到漫画集", Icons.Outlined.LibraryAdd, onClick = {
            selectedIds.value = setOf(comic.id)
            moveSheet.value = true
        })
    }
    // Preset comics keep their cover, so they get no cover row.
    if (!comic.isPreset) MenuRow("更换封面", Icons.Outlined.Image, onClick = {
        selectedComic.value = null
        scope.launch {
            // The menu closes before the check runs. coverComic is set only if requireCoverAccess
            // returns without throwing inside graph.access.run.
            try {
                graph.access.run(AccessReason.CHANGE_COVER) {
                    graph.purchase.requireCoverAccess()
                    coverComic.value = comic
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops normally instead of showing
                // the error toast.
                throw error
            } catch (_: Exception) {
                // Any other failure shows the toast and leaves coverComic unchanged.
                ToastManager.show("无法验证会员，请稍后重试", kind = ToastKind.ERROR)
            }
        }
    })
    MenuRow("导出漫画", Icons.Outlined.IosShare, onClick = {
        selectedComic.value = null
        exportingComic.value = comic
    })
    // Unlike the cover and export rows, this row and the edit-key rows leave selectedComic set.
    MenuRow("重命名", Icons.Outlined.Edit, onClick = {
        initial.value = comic.title
        edit.value = "renameComic"
    })
    if (comic.nestId != null) {
        MenuRow("移动到其他漫画集", Icons.Outlined.LibraryAdd, onClick = {
            selectedIds.value = setOf(comic.id)
            moveSheet.value = true
        })
        // This row only sets the edit key and calls nothing on the model.
        MenuRow("从漫画集移除", Icons.Outlined.RemoveCircleOutline, destructive = true, onClick = {
            edit.value = "removeFromNest"
        })
    }
    // A lastReadAt of 0 hides this row.
    if (comic.lastReadAt > 0L) {
        MenuRow("从最近阅读中移除", Icons.Outlined.Cancel, onClick = {
            model.clearRecent(comic.id)
            selectedComic.value = null
        })
    }
    MenuRow("删除", Icons.Outlined.DeleteOutline, destructive = true, onClick = {
        edit.value = "deleteComic"
    })
}

/**
 * The comic's long-press menu: its cover above the library menu's actions. Rename sets the edit
 * key "renameComic", move narrows the selection to this comic, preset comics get no cover row, and
 * delete asks for confirmation first. Dismissing only clears selectedComic.
 */
@Composable
internal fun LibraryComicMenu(
    shownComic: Comic,
    selectedComic: MutableState<Comic?>,
    graph: AppGraph,
    selectedIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    model: LibraryViewModel,
    initial: MutableState<String>,
    edit: MutableState<String?>,
    moveSheet: MutableState<Boolean>,
    coverComic: MutableState<Comic?>,
    exportingComic: MutableState<Comic?>,
) {
    IosContextMenu(
        onDismiss = { selectedComic.value = null },
        preview = { ContextMenuHeader(graph, shownComic) },
    ) {
        // Arguments are passed by position in LibraryMenuActions' order. Swapping selectedComic,
        // coverComic and exportingComic would still compile, because they share one type.
        LibraryMenuActions(shownComic, scope, model, graph, initial, edit, moveSheet, selectedComic, coverComic, exportingComic, selectedIds)
    }
}
