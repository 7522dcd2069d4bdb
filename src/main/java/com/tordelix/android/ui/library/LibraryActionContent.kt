/*
 * Shows a panel that confirms a pending batch remove or delete over the selected comics. It picks
 * the comics whose ids are in actionIds from selectionComics and looks up the chosen nest's name.
 * From these it formats a localized title, which is held in the composition slot. The held title,
 * the view model and the selection states go to LibraryPanelContent inside an IosPanel. Dismissing
 * the panel sets batchConfirmationState to null.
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
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosPanel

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
    selectedIdsState: MutableState<Set<String>>
) {
        // The caller gives no change info (changed is 0), so the action is compared here.
        val composer = currentComposer
        val changed = 0
        sourceInformation(
            composer,
            "C344@26380L26,345@26424L28,345@26454L232,345@26415L271:LibraryScreen.kt#7fzfon"
        )
        var dirty = changed
        if ((changed and 0x6) == 0) {
            // composer.changed stores the action and reports whether it differs from the last
            // pass. dirty therefore becomes 4 for a new action and 2 for the same one. The 0x6
            // test always passes because changed is 0.
            dirty = dirty or if (composer.changed(action)) 0x4 else 0x2
        }
            if (isTraceInProgress()) {
                traceEventStart(
                    -2117254995, dirty, -1,
                    "com.tordelix.android.ui.library.LibraryScreen.<anonymous> (LibraryScreen.kt:337)"
                )
            }
            // Comics keep the order of selectionComics. Ids in actionIds with no matching comic
            // are dropped, so the counts below can be smaller than actionIds.
            val matching = ArrayList<Comic>()
            for (comic in selectionComics) {
                if (comic.id in actionIds) matching.add(comic)
            }
            val selectedComics: List<Comic> = matching
            // The first nest whose id equals the selected id wins. With no match, targetName
            // becomes an empty string.
            var group: Nest? = null
            for (nest in nestsState.value) {
                if (nest.id == selectionNestIdState.value) {
                    group = nest
                    break
                }
            }
            val targetName = group?.name.orEmpty()
            val title: String
            // Each branch opens and closes its own replace group, so a branch added here needs its
            // own group pair to keep the slot layout in step.
            if (action == "remove") {
                composer.startReplaceGroup(746342020)
                sourceInformation(composer, "")
                // Only exactly one comic takes this branch; any other count, including zero, takes
                // the else branch below.
                if (selectedComics.size == 1) {
                    composer.startReplaceGroup(1132455188)
                    sourceInformation(composer, "340@25994L71")
                    title = trFormat(
                        "从《%s》中\n移除《%s》",
                        arrayOf(targetName, selectedComics.first().title),
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1132458071)
                    sourceInformation(composer, "341@26083L106")
                    // The arguments are the first title, the count and the nest name. For three
                    // comics A, B and C removed from nest N they are (A, 3, N). With zero comics
                    // the title falls back to empty and the count is 0.
                    title = trFormat(
                        "将《%s》等%s册\n从《%s》中移除",
                        arrayOf(
                            selectedComics.firstOrNull()?.title.orEmpty(),
                            selectedComics.size,
                            targetName
                        ),
                    )
                    composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
            } else if (selectedComics.size == 1) {
                composer.startReplaceGroup(1132462613)
                sourceInformation(composer, "342@26227L40")
                title = trFormat(
                    "删除《%s》",
                    arrayOf(selectedComics.first().title),
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1132464375)
                sourceInformation(composer, "343@26281L74")
                title = trFormat(
                    "删除《%s》等%s册",
                    arrayOf(
                        selectedComics.firstOrNull()?.title.orEmpty(),
                        selectedComics.size
                    ),
                )
                composer.endReplaceGroup()
            }
            // The title is only rebuilt when the action changes.
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):LibraryScreen.kt#9igjgp")
            // If the action went from "remove" to something else, dirty is 4 and 4 and 0xe equals
            // 4, so the slot is overwritten. With the same action, dirty is 2, the test fails and
            // the older title stays.
            val actionChanged = (dirty and 0xe) == 4
            var rememberedTitle = composer.rememberedValue()
            // The title built on this pass is stored only on an action change or an empty slot. A
            // changed selection or nest name alone still shows the title from an earlier pass.
            if (actionChanged || rememberedTitle === Composer.Companion.Empty) {
                composer.updateRememberedValue(title)
                rememberedTitle = title
            }
            val heldTitle = rememberedTitle as String
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):LibraryScreen.kt#9igjgp")
            var rememberedDismiss = composer.rememberedValue()
            // There are no keys here, so the lambda is made on the first pass and reused. It
            // writes to the batchConfirmationState holder seen on that pass.
            if (rememberedDismiss === Composer.Companion.Empty) {
                val dismissValue = {
                    batchConfirmationState.value = null
                }
                composer.updateRememberedValue(dismissValue)
                rememberedDismiss = dismissValue
            }
            val onDismiss = rememberedDismiss as Function0<Unit>
            composer.endReplaceGroup()
            // heldTitle, not title, reaches the panel, so the text shown follows the remembered
            // value.
            IosPanel(
                onDismiss,
                content = {
                    LibraryPanelContent(
                        heldTitle, action, model, actionIds, selectionState,
                        selectedIdsState, batchConfirmationState
                    )
                },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
}

/** trFormat with its arguments given as one array. */
@Composable
private fun trFormat(template: String, args: Array<out Any>): String = com.tordelix.android.ui.trFormat(template, *args)
