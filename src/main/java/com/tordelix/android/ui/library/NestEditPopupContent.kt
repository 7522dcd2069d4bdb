package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

/** Text input popup for renaming a nest (renameNest) or comic (renameComic), or creating one (createNest);
 *  the title and button follow shownEdit. On confirm a rename runs at once; createNest sets nestId to the new nest. */
internal class NestEditPopupContent(
    private val selection: MutableState<Boolean>,   // whether selection mode is active
    private val model: LibraryViewModel,
    private val actionIds: Set<String>,             // working set ids (initial members of a multi-select createNest)
    private val nestId: MutableState<String?>,     // id of the open nest; set to a new nest once it is created
    private val selectedIds: MutableState<Set<String>>,
    private val initial: MutableState<String>,
    private val edit: MutableState<String?>,
    private val moveSheet: MutableState<Boolean>,
    private val selectedComic: MutableState<Comic?>,
    private val selectedNest: MutableState<Nest?>,
) {
    @Composable
    operator fun invoke(shownEdit: String) {
        // The local initial shadows the property and is read once per composition as the starting
        // text.
        val initial = this.initial.value
        // Any shownEdit other than createNest gets the rename title and the 修改 label.
        val title = if (shownEdit == "createNest") "新建漫画集" else "新名称"
        TextInputPopup(initial = initial, title = title,
            onDismiss = { edit.value = null; if (!moveSheet.value && !selection.value) { selectedComic.value = null; selectedNest.value = null } },
            confirmLabel = if (shownEdit == "createNest") "创建" else "修改",
            ) { value ->
            when (edit.value) {
                "renameNest" -> selectedNest.value?.let { model.renameNest(it.id, value) }
                "renameComic" -> selectedComic.value?.let { model.rename(it.id, value) }
                "createNest" -> {
                    // Create after a multi-select → createNest gets the working set, otherwise only the selected comic
                    val selectedIds = if (moveSheet.value || selection.value) actionIds
                        else selectedComic.value?.let { setOf(it.id) } ?: emptySet()
                    // nestId is set to whatever id createNest passes back to the callback.
                    model.createNest(value, selectedIds) { nestId.value = it }   // then switch to the new nest
                }
            }
            // The action follows edit.value while the title follows shownEdit. A rename with no
            // selected target, or an unknown value, does nothing but still reaches this reset.
            edit.value = null; selectedComic.value = null; selectedNest.value = null
            // This is the selectedIds property; the createNest local ended with its branch. Unlike
            // dismiss, confirm always leaves selection mode and closes the move sheet.
            selection.value = false; selectedIds.value = emptySet(); moveSheet.value = false
        }
    }
}
