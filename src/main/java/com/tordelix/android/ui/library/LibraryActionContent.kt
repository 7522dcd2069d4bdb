package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.trFormat

// Panel for a pending batch action; the title is built once per action and kept.
@Composable
internal fun LibraryActionContent(
    action: String,
    selectionComics: List<Comic>,
    actionIds: Set<String>,
    nestsState: State<List<Nest>>,
    selectionNestIdState: MutableState<String?>,
    batchConfirmationState: MutableState<String?>,
    model: LibraryViewModel,
    selectionState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
) {
    // Keeps the order of selectionComics, so the first title used below is the first
    // acted-on comic in that list.
    val selectedComics: List<Comic> = selectionComics.filter { it.id in actionIds }
    // Empty when no nest matches the selected nest id, including when that id is null.
    val targetName = nestsState.value.firstOrNull { it.id == selectionNestIdState.value }?.name.orEmpty()
    val title = if (action == "remove") {
        // first() cannot throw here because size is exactly 1; the count forms use
        // firstOrNull since the match may be empty.
        if (selectedComics.size == 1) {
            trFormat("从《%s》中\n移除《%s》", targetName, selectedComics.first().title)
        } else {
            // With three matches the arguments are the first title, 3 and the nest name;
            // with none, an empty title and 0.
            trFormat("将《%s》等%s册\n从《%s》中移除", selectedComics.firstOrNull()?.title.orEmpty(), selectedComics.size, targetName)
        }
    } else if (selectedComics.size == 1) {
        trFormat("删除《%s》", selectedComics.first().title)
    } else {
        trFormat("删除《%s》等%s册", selectedComics.firstOrNull()?.title.orEmpty(), selectedComics.size)
    }
    // The title is only rebuilt when the action changes; comics or nest names changing
    // under the same action leave the held title as it was.
    val heldTitle = remember(action) { title }
    // Cancelling just clears the pending action; built once and reused.
    val onDismiss = remember { { batchConfirmationState.value = null } }
    // The confirmation receives the held title, not the freshly built one.
    IosPanel(onDismiss) {
        LibraryPanelContent(heldTitle, action, model, actionIds, selectionState, selectedIdsState, batchConfirmationState)
    }
}
