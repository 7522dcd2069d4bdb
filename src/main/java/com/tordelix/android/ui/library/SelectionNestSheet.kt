/*
 * Shows the nest picker for moving comics, either the current multi-selection or a single chosen
 * comic. The nest those comics come from is hidden from the choices. Creating a new nest hands off
 * to the createNest editor. Confirming moves every action id to the picked nest, ends selection,
 * clears the chosen comic and opens that nest.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

/**
 * nestSources takes selectionNestId in selection mode and otherwise the single comic's nestId.
 * onCreate fills initial with the title of the first comic in comics.value whose id is in
 * actionIds, or an empty string when none matches.
 */
@Composable
internal fun SelectionNestSheet(graph: AppGraph,selection:MutableState<Boolean>,selectedIds:MutableState<Set<String>>,comics:State<List<Comic>>,actionIds:Set<String>,model:LibraryViewModel,nestId:MutableState<String?>,selectionNestId:MutableState<String?>,selectedComic:MutableState<Comic?>,nests:State<List<Nest>>,moveSheet:MutableState<Boolean>,initial:MutableState<String>,edit:MutableState<String?>,batchConfirmation:MutableState<String?>):Unit{val nestSources=if(selection.value)listOf(selectionNestId.value)else listOf(selectedComic.value?.nestId);
                // Counts skip the comics being moved (they are left out of the comics the sheet counts). Dismissing keeps a multi-selection. A move
                // ends selection and opens the target nest.
                NestSelectionSheet(graph=graph,nests=nests.value.filter{it.id!in nestSources},comics=comics.value.filter{it.id!in actionIds},title={nest->libraryTransferTitle(comics,actionIds,nest)},onDismiss={moveSheet.value=false;if(!selection.value){selectedComic.value=null;selectedIds.value= emptySet()}},onCreate={initial.value=comics.value.firstOrNull{it.id in actionIds}?.title.orEmpty();edit.value="createNest"},onConfirm={nest->model.moveMany(actionIds,nest.id);moveSheet.value=false;closeSelection(selection,selectedIds,batchConfirmation);selectedComic.value=null;nestId.value=nest.id})
}
