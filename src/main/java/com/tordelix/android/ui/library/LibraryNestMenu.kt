/*
 * Builds the long-press context menu for a library nest and turns each choice into writes on
 * Compose state passed in by the library screen. The menu holds no state of its own. Each row
 * either hands the nest to export, stores the nest id and enters selection mode through
 * openSelection, or puts a string key into the edit state for another part of the screen to act
 * on. openSelection clears every earlier pick before it turns selection mode on.
 */
package com.tordelix.android.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosContextMenu

/**
 * Context menu for a nest in the library: export, add comics, rename, and, when the
 * nest holds comics, manage and dissolve; delete is always offered.
 */
internal class LibraryNestMenu(
    private val selectedNestState: MutableState<Nest?>,
    private val graph: AppGraph,
    private val comicsState: State<List<Comic>>,
    private val nestIdState: MutableState<String?>,
    private val selectionNestIdState: MutableState<String?>,
    private val selectionToNestState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val selectionState: MutableState<Boolean>,
    private val exportingNestState: MutableState<Nest?>,
    private val selectedComicState: MutableState<Comic?>,
    private val initialState: MutableState<String>,
    private val editState: MutableState<String?>,
) {
    /**
     * Draws the menu for the nest it is given. The first lambda runs on dismissal and the second
     * draws the nest's cover from the comic list as the menu's preview.
     */
    @Composable
    operator fun invoke(shown: Nest) {
        IosContextMenu(
            {
                // Dismissal sets the selected nest back to null.
                selectedNestState.value = null
            },
            {
                LibraryScreenNestCover(graph, shown, comicsState)
            },
        ) {
            // Export clears the selected nest, then stores the nest in exportingNestState. The
            // nest is still passed on after the selection is gone.
            MenuRow(
                title = "导出漫画",
                icon = Icons.Outlined.IosShare,
                onClick = {
                    selectedNestState.value = null
                    exportingNestState.value = shown
                },
            )
            // Add passes toNest = true. nestIdState is set before openSelection runs, and
            // openSelection also clears selectedNestState.
            MenuRow(
                title = "添加漫画",
                icon = Icons.Outlined.LibraryAdd,
                onClick = {
                    nestIdState.value = shown.id
                    openSelection(
                        selectionNestIdState,
                        selectionToNestState,
                        selectedIdsState,
                        selectedComicState,
                        selectedNestState,
                        selectionState,
                        shown.id,
                        true,
                    )
                },
            )
            // Rename puts the current name in as the field's starting text and sets the key
            // "renameNest". Unlike export and add, this row leaves selectedNestState set.
            MenuRow(
                title = "重命名",
                icon = Icons.Outlined.Edit,
                onClick = {
                    initialState.value = shown.name
                    editState.value = "renameNest"
                },
            )
            // Checks every comic for a matching nestId, so an empty nest gets no manage or
            // dissolve rows. The check is read from comicsState, so it runs again when that state
            // changes.
            if (comicsState.value.any { it.nestId == shown.id }) {
                // Manage uses the default toNest = false, so the selection works on the nest's own
                // comics instead of adding new ones.
                MenuRow(
                    title = "管理漫画",
                    icon = Icons.Outlined.LibraryBooks,
                    onClick = {
                        nestIdState.value = shown.id
                        openSelection(
                            selectionNestIdState,
                            selectionToNestState,
                            selectedIdsState,
                            selectedComicState,
                            selectedNestState,
                            selectionState,
                            shown.id,
                        )
                    },
                )
                // Dissolve only sets the key "dissolveNest" and does not clear selectedNestState.
                MenuRow(
                    title = "解散",
                    icon = Icons.Outlined.FolderOff,
                    destructive = true,
                    onClick = {
                        editState.value = "dissolveNest"
                    },
                )
            }
            // Delete is shown for every nest, whether it holds comics or not.
            MenuRow(
                title = "删除",
                icon = Icons.Outlined.DeleteOutline,
                destructive = true,
                onClick = {
                    editState.value = "deleteNest"
                },
            )
        }
    }
}

/**
 * Enters selection mode for the given nest, clearing any previous selection.
 * [toNest] tells whether the selected comics are to be added to the nest.
 */
internal fun openSelection(
    selectionNestId: MutableState<String?>,
    selectionToNestPicker: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    selectedComic: MutableState<Comic?>,
    selectedNest: MutableState<Nest?>,
    inSelectionMode: MutableState<Boolean>,
    nestId: String? = null,
    toNest: Boolean = false,
) {
    // For example, a call with nestId "n1" and toNest true leaves the nest id at "n1", the picker
    // flag true, no ids selected, the comic and nest null, and selection mode on.
    selectionNestId.value = nestId
    selectionToNestPicker.value = toNest
    selectedIds.value = emptySet()
    selectedComic.value = null
    selectedNest.value = null
    // The mode flag is set last, after all the resets.
    inSelectionMode.value = true
}

