/*
 * Supplies the dismiss and confirm callbacks of IosBottomConfirmation for a batch action. The
 * dismiss callback clears batchConfirmationState and is remembered once. The confirm callback is
 * rebuilt whenever action, model, actionIds or either selection holder changes, so a tap acts on
 * the values of the latest rebuild. It needs a ColumnScope receiver, which the IosPanel content in
 * LibraryActionContent supplies.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.tordelix.android.ui.IosBottomConfirmation

// Confirmation for a batch action: "remove" takes the comics out of the nest,
// anything else deletes them; either way selection mode is closed afterwards.
@Composable
internal fun ColumnScope.LibraryPanelContent(
    heldTitle: String,
    action: String,
    model: LibraryViewModel,
    actionIds: Set<String>,
    selectionState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    batchConfirmationState: MutableState<String?>
) {
        // The caller gives no change info, so every pass runs the body.
        val composer = currentComposer
        // dirty stays 0 and is only handed to tracing.
        val dirty = 0
        sourceInformation(composer, "C345@26500L28,345@26542L141,345@26456L228:LibraryScreen.kt#7fzfon")
            if (isTraceInProgress()) {
                traceEventStart(
                    -524518845, dirty, -1,
                    "com.tordelix.android.ui.library.LibraryScreen.<anonymous>.<anonymous> (LibraryScreen.kt:345)"
                )
            }
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):LibraryScreen.kt#9igjgp")
            var rememberedDismiss = composer.rememberedValue()
            // There are no keys, so the holder captured on the first pass is the one cleared on
            // every later dismiss.
            if (rememberedDismiss === Composer.Companion.Empty) {
                val dismissValue = {
                    batchConfirmationState.value = null
                }
                composer.updateRememberedValue(dismissValue)
                rememberedDismiss = dismissValue
            }
            val onDismiss = rememberedDismiss as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):LibraryScreen.kt#9igjgp")
            // A plain or, rather than ||, runs every check, so each key is recorded in its slot on
            // every pass. changed compares by equals and changedInstance by reference. A new model
            // or actionIds object rebuilds the lambda even when it is equal.
            val invalid = composer.changed(action) or
                    composer.changedInstance(model) or
                    composer.changedInstance(actionIds) or
                    composer.changed(selectionState) or
                    composer.changed(selectedIdsState)
            var rememberedConfirm = composer.rememberedValue()
            // batchConfirmationState is not a key, so the lambda keeps the holder it captured when
            // it was built.
            if (invalid || rememberedConfirm === Composer.Companion.Empty) {
                val confirmValue = {
                    if (action == "remove") {
                        model.moveMany(actionIds, null)
                    } else {
                        model.deleteMany(actionIds)
                    }
                    closeSelection(selectionState, selectedIdsState, batchConfirmationState)
                }
                composer.updateRememberedValue(confirmValue)
                rememberedConfirm = confirmValue
            }
            val onConfirm = rememberedConfirm as Function0<Unit>
            composer.endReplaceGroup()
            IosBottomConfirmation(
                heldTitle,
                onDismiss,
                onConfirm,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
}
