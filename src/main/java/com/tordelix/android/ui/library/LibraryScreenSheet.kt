package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosSheet

// Sheet shown while comics are selected; dismissing it leaves selection mode.
@Composable
internal fun LibraryScreenSheet(
    selectionState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    batchConfirmationState: MutableState<String?>,
    graph: AppGraph,
    selectionComics: List<Comic>,
    actionIds: Set<String>,
    model: LibraryViewModel,
    selectionNestIdState: MutableState<String?>,
    selectionToNestState: MutableState<Boolean>,
    nestsState: State<List<Nest>>,
    initialState: MutableState<String>,
    editState: MutableState<String?>,
    moveSheetState: MutableState<Boolean>,
) {
    // Rebuilt only when either selection state holder changes identity; otherwise the
    // stored lambda is reused across passes.
    val dismiss = remember(selectionState, selectedIdsState) {
        // Dismissing the sheet leaves selection mode through the same call the batch
        // confirmation uses, passing selection, chosen ids and pending confirmation
        // together.
        { closeSelection(selectionState, selectedIdsState, batchConfirmationState) }
    }
    IosSheet(dismiss, true) {
        LibraryScreenSheetContent(
            graph, selectionComics, actionIds, selectedIdsState, model,
            selectionNestIdState, selectionState, selectionToNestState,
            nestsState, initialState, editState, moveSheetState,
            batchConfirmationState,
        )
    }
}
