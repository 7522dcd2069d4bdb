package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.android.ui.IosBottomConfirmation

// Confirmation for a batch action: "remove" takes the comics out of the nest,
// anything else deletes them; either way selection mode is closed afterwards.
@Composable
internal fun LibraryPanelContent(
    heldTitle: String,
    action: String,
    model: LibraryViewModel,
    actionIds: Set<String>,
    selectionState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    batchConfirmationState: MutableState<String?>,
) {
    // Cancelling only clears the pending action and keeps the selection; stored once and
    // never rebuilt, since it reads the state holder when called.
    val onDismiss = remember { { batchConfirmationState.value = null } }
    // The confirm callback captures the action, the ids and the model, so it is rebuilt
    // when any of them or a selection holder changes; a stale one would act on an old id
    // set.
    val onConfirm = remember(action, model, actionIds, selectionState, selectedIdsState) {
        {
            // Selection is closed only after the model call has been issued, whichever branch
            // ran.
            if (action == "remove") {
                model.moveMany(actionIds, null)
            } else {
                model.deleteMany(actionIds)
            }
            closeSelection(selectionState, selectedIdsState, batchConfirmationState)
        }
    }
    IosBottomConfirmation(heldTitle, onDismiss, onConfirm)
}
