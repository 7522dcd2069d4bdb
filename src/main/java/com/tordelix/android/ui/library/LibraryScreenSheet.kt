/*
 * Shows the selection-mode sheet and passes every one of its thirteen parameters, reordered, to
 * LibraryScreenSheetContent as the sheet body. Only the dismiss callback is built here. It is
 * remembered and hands the three selection-related holders to closeSelection. The states arrive as
 * holders rather than values, so the sheet content and the dismiss callback can write them in
 * place.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    moveSheetState: MutableState<Boolean>
) {
        // The caller gives no change info, so every pass runs the body.
        val composer = currentComposer
        // dirty stays 0 and is only handed to tracing.
        val dirty = 0
        sourceInformation(composer, "C328@25089L16,328@25124L609,328@25080L653:LibraryScreen.kt#7fzfon")
            if (isTraceInProgress()) {
                traceEventStart(
                    477994972,
                    dirty,
                    -1,
                    "com.tordelix.android.ui.library.LibraryScreen.<anonymous> (LibraryScreen.kt:328)"
                )
            }
            composer.startReplaceGroup(-1746271574)
            sourceInformation(composer, "CC(remember):LibraryScreen.kt#9igjgp")
            // Only selectionState and selectedIdsState are keys, compared by equals. A new
            // batchConfirmationState holder on its own keeps the old lambda and the holder it
            // captured.
            val invalid = composer.changed(selectionState) or composer.changed(selectedIdsState)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                // The lambda is what IosSheet calls on dismiss, so any way of closing the sheet
                // leaves selection through closeSelection.
                val onDismiss = { closeSelection(selectionState, selectedIdsState, batchConfirmationState) }
                composer.updateRememberedValue(onDismiss)
                remembered = onDismiss
            }
            val dismiss = remembered as Function0<Unit>
            composer.endReplaceGroup()
            // The content lambda is composed inside the sheet and receives the same holders, so
            // its writes reach this function's caller.
            IosSheet(
                dismiss,
                true,
                content = {
                    LibraryScreenSheetContent(
                        graph, selectionComics, actionIds, selectedIdsState, model,
                        selectionNestIdState, selectionState, selectionToNestState,
                        nestsState, initialState, editState, moveSheetState,
                        batchConfirmationState
                    )
                },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
}
