/*
 * Shows a panel for a pending library edit, titling it from the edit kind and the selected comic
 * or nest, and passes the held title, both selections and the state holders to
 * LibraryScreenEditContent for the panel body. Dismissing the panel clears the edit and both
 * selections together.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.trFormat

@Composable
fun LibraryScreenEditSheet(shownEdit: String, selectedComic: MutableState<Comic?>, selectedNest: MutableState<Nest?>, nests: State<List<Nest>>, comics: State<List<Comic>>, edit: MutableState<String?>, model: LibraryViewModel, nestId: MutableState<String?>) {
        val comic = selectedComic.value
        val group = selectedNest.value
        // Any shownEdit other than the three named kinds gets the nest-deletion title, which
        // mentions contained comics only when some comic's nestId equals the selected nest's id; a
        // null comic or nest renders its name as an empty string.
        val title = when (shownEdit) {
            "deleteComic" -> trFormat("删除《%s》", comic?.title.orEmpty())
            "removeFromNest" -> trFormat(
                "从《%s》中\n移除《%s》",
                nests.value.firstOrNull { it.id == comic?.nestId }?.name.orEmpty(),
                comic?.title.orEmpty(),
            )
            "dissolveNest" -> trFormat("解散《%s》 \n其中所有的漫画会保留", group?.name.orEmpty())
            else -> trFormat(
                if (comics.value.any { it.nestId == group?.id }) "删除《%s》,以及其中所有的漫画" else "删除《%s》",
                group?.name.orEmpty(),
            )
        }
        // Title is only recomputed when a different edit is shown
        val heldTitle = remember(shownEdit) { title }
        // Clearing all three states at once leaves no stale comic or nest selected once the edit
        // is gone.
        IosPanel(onDismiss = { dismissEdit(edit, selectedComic, selectedNest) }) {
            LibraryScreenEditContent(heldTitle, shownEdit, comic, model, group, nestId, edit, selectedComic, selectedNest)
        }
    }

private fun dismissEdit(edit: MutableState<String?>, selectedComic: MutableState<Comic?>, selectedNest: MutableState<Nest?>) {
    edit.value = null
    selectedComic.value = null
    selectedNest.value = null
}
