package com.tordelix.android.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosSheet

// Sheet shown while comics are selected; dismissing it leaves selection mode.
internal class LibraryScreenSheet(
    private val selectionState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val batchConfirmationState: MutableState<String?>,
    private val graph: AppGraph,
    private val selectionComics: List<Comic>,
    private val actionIds: Set<String>,
    private val model: LibraryViewModel,
    private val selectionNestIdState: MutableState<String?>,
    private val selectionToNestState: MutableState<Boolean>,
    private val nestsState: State<List<Nest>>,
    private val initialState: MutableState<String>,
    private val editState: MutableState<String>,
    private val moveSheetState: MutableState<Boolean>
) : Function3<Unit, Composer, Int, Unit> {
    /**
     * Work is skipped only when the composer allows it and the flags show neither a forced pass
     * nor a changed argument; the Unit argument carries no data, so only those flags matter.
     */
    override fun invoke(p1: Unit, p2: Composer, p3: Int) {
        val dirty = p3
        sourceInformation(p2, "C328@25089L16,328@25124L609,328@25080L653:LibraryScreen.kt#7fzfon")
        if ((dirty and 0x11) != 16 || !p2.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    477994972,
                    dirty,
                    -1,
                    "com.tordelix.android.ui.library.LibraryScreen.<anonymous> (LibraryScreen.kt:328)"
                )
            }
            p2.startReplaceGroup(-1746271574)
            sourceInformation(p2, "CC(remember):LibraryScreen.kt#9igjgp")
            // Rebuilt only when either selection state holder changes identity; otherwise the
            // stored lambda is reused across passes.
            val invalid = p2.changed(selectionState) or p2.changed(selectedIdsState)
            var remembered = p2.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                // Dismissing the sheet leaves selection mode through the same call the batch
                // confirmation uses, passing selection, chosen ids and pending confirmation
                // together.
                val onDismiss = { closeSelection(selectionState, selectedIdsState, batchConfirmationState) }
                p2.updateRememberedValue(onDismiss)
                remembered = onDismiss
            }
            val dismiss = remembered as Function0<Unit>
            p2.endReplaceGroup()
            // The body is wrapped in a remembered composable lambda under a fixed key, so the
            // sheet keeps one content slot across passes.
            IosSheet(
                dismiss,
                true,
                rememberComposableLambda(
                    1358495371,
                    true,
                    LibrarySheetBody(
                        graph, selectionComics, actionIds, selectedIdsState, model,
                        selectionNestIdState, selectionState, selectionToNestState,
                        nestsState, initialState, editState, moveSheetState,
                        batchConfirmationState
                    ),
                    p2,
                    54
                ),
                p2,
                432,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the earlier output of this group is kept as is.
            p2.skipToGroupEnd()
        }
    }
}
