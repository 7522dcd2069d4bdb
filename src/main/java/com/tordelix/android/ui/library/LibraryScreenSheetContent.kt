/*
 * Fills the selection sheet by wiring ComicsManagementContent's callbacks to shared screen state.
 * Most callbacks only set a flag, the pending edit or a batch confirmation kind for the screen to
 * react to. Only onFinish calls the model directly, then closes selection.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

@Composable
internal fun ColumnScope.LibraryScreenSheetContent(
    graph: AppGraph,
    selectionComics: List<Comic>,
    actionIds: Set<String>,
    selectedIds: MutableState<Set<String>>,
    model: LibraryViewModel,
    selectionNestId: MutableState<String?>,
    selection: MutableState<Boolean>,
    selectionToNest: MutableState<Boolean>,
    nests: State<List<Nest>>,
    initial: MutableState<String>,
    edit: MutableState<String?>,
    moveSheet: MutableState<Boolean>,
    batchConfirmation: MutableState<String?>,
) {
    // inNest is true only when a nest id is set and selectionToNest is off, while toNest is looked
    // up by that id only when selectionToNest is on, otherwise null. The new-nest name starts as
    // the title of the first listed comic whose id is in actionIds, or empty if none matches.
    // Finish moves exactly actionIds to selectionNestId, which may be null.
    ComicsManagementContent(
        graph = graph,
        comics = selectionComics,
        selectedIds = actionIds,
        inNest = selectionNestId.value != null && !selectionToNest.value,
        toNest = if (selectionToNest.value) nests.value.firstOrNull { it.id == selectionNestId.value } else null,
        onSelection = { selectedIds.value = it },
        onCreate = {
            initial.value = selectionComics.firstOrNull { it.id in actionIds }?.title.orEmpty()
            edit.value = "createNest"
        },
        onMove = { moveSheet.value = true },
        onRemove = { batchConfirmation.value = "remove" },
        onDelete = { batchConfirmation.value = "delete" },
        onFinish = {
            model.moveMany(actionIds, selectionNestId.value)
            closeSelection(selection, selectedIds, batchConfirmation)
        },
    )
}
