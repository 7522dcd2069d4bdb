package com.tordelix.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.tordelix.android.R
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.ui.IosBottomConfirmation
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosMotionAxis
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A comic's cover at the book aspect, with its title under it when [showTitle] is set. */
@Composable
internal fun ComicCover(graph: AppGraph, comic: Comic, interactive: Boolean = false, showTitle: Boolean = true) {
    // An interactive cover is one tap target for accessibility: its image and title merge.
    Column(Modifier.fillMaxWidth().then(if (interactive) Modifier.semantics(mergeDescendants = true) {} else Modifier)) {
        AsyncImage(
            model = runCatching { graph.files.resolve(comic.coverPath) }.getOrNull(),
            contentDescription = comic.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(0.7058824f).clip(RoundedCornerShape(8.dp)).background(IosPalette.theme),
            contentScale = ContentScale.Crop,
        )
        if (showTitle) Text(comic.title, Modifier.padding(top = 4.dp), color = IosPalette.text, style = iosText(12), maxLines = 2)
    }
}

/** One page's image, from its stored path. */
@Composable
internal fun PageImage(graph: AppGraph, page: Page, scale: ContentScale, description: String) {
    AsyncImage(
        model = runCatching { graph.files.resolve(page.path) }.getOrNull(),
        contentDescription = description,
        modifier = Modifier.fillMaxSize(),
        contentScale = scale,
    )
}

/** A nest's tile: up to three covers of its comics stacked, then its name and count. */
@Composable
internal fun NestCover(graph: AppGraph, nest: Nest, comics: List<Comic>) {
    val shown = comics.sortedWith(nestComicOrder).take(3)
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().aspectRatio(0.7058824f).clip(RoundedCornerShape(8.dp)).background(IosPalette.secondary)) {
            // Drawn back to front, each deeper cover a little smaller and turned.
            for (rank in shown.indices.reversed()) {
                Box(
                    Modifier.fillMaxSize().padding(8.dp).graphicsLayer {
                        rotationZ = rank * 6f
                        scaleX = 1f - rank * 0.06f
                        scaleY = 1f - rank * 0.06f
                    },
                ) { PageImageOrCover(graph, shown[rank]) }
            }
        }
        Text(nest.name, Modifier.padding(top = 4.dp), color = IosPalette.text, style = iosText(12, FontWeight.SemiBold), maxLines = 1)
        Text(trFormatCount(comics.size), color = IosPalette.placeholder, style = iosText(11))
    }
}

@Composable
private fun PageImageOrCover(graph: AppGraph, comic: Comic) {
    AsyncImage(
        model = runCatching { graph.files.resolve(comic.coverPath) }.getOrNull(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(IosPalette.theme),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun trFormatCount(count: Int) = com.tordelix.android.ui.trFormat("%s册", count)

/** One row of a context menu or panel; destructive rows are drawn in red. */
@Composable
internal fun MenuRow(title: String, icon: ImageVector, destructive: Boolean = false, onClick: () -> Unit) {
    val color = if (destructive) Color(0xFFFF3B30) else IosPalette.text
    Row(
        Modifier.fillMaxWidth().height(44.dp).iosClick(onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr(title), Modifier.weight(1f), color = color, style = iosText(16))
        Icon(icon, null, Modifier.size(20.dp), tint = color)
    }
}

/** The comic shown above its context menu: cover and title. */
@Composable
internal fun ContextMenuHeader(graph: AppGraph, comic: Comic) {
    Box(Modifier.width(160.dp)) { ComicCover(graph, comic) }
}

/** The centred hint shown where a list is empty; tapping it runs [onClick]. */
@Composable
internal fun LibraryPlaceholder(text: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 80.dp).iosClick(onClick).testTag("library-placeholder"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IosIcon(R.drawable.ios_add_circle, null, size = 48.dp)
        Text(tr(text), color = IosPalette.placeholder, style = iosText(14), textAlign = TextAlign.Center)
    }
}

/** One source tile of the import popup. */
@Composable
internal fun ImportSource(icon: Int, label: String, onClick: () -> Unit) {
    Column(Modifier.width(72.dp).iosClick(onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        IosIcon(icon, null, size = 56.dp)
        Text(tr(label), color = IosPalette.text, style = iosText(12), maxLines = 1)
    }
}

/** A nest in the move sheet; tapping it chooses it as the target. */
@Composable
internal fun NestChoiceItem(nest: Nest, chosen: Nest?, onChoose: (String) -> Unit, graph: AppGraph, comics: List<Comic>) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .border(if (chosen?.id == nest.id) 2.dp else 0.dp, if (chosen?.id == nest.id) IosPalette.line else Color.Transparent, RoundedCornerShape(8.dp))
            .iosClick { onChoose(nest.id) },
    ) { NestCover(graph, nest, comics.filter { it.nestId == nest.id }) }
}

/** The confirmation for moving into the chosen nest. */
@Composable
internal fun ColumnScope.NestSelectionPanel(title: String, onConfirm: (Nest) -> Unit, nest: Nest, onCancel: () -> Unit) {
    IosBottomConfirmation(title, onCancel, { onConfirm(nest) })
}

/** A comic in the management grid; tapping toggles it in the selection. */
@Composable
internal fun ComicsManagementItem(comic: Comic, selectedIds: Set<String>, focus: FocusManager, onSelection: (Set<String>) -> Unit, graph: AppGraph) {
    val selected = comic.id in selectedIds
    Box(
        Modifier.fillMaxWidth().testTag("management-item-${comic.id}").iosClick {
            // Focus leaves the search field first, so the keyboard closes while picking.
            focus.clearFocus()
            onSelection(if (selected) selectedIds - comic.id else selectedIds + comic.id)
        },
    ) {
        ComicCover(graph, comic)
        IosIcon(
            if (selected) R.drawable.ios_file_list_selected else R.drawable.ios_file_list_unselected,
            null,
            Modifier.align(Alignment.TopEnd).padding(4.dp),
            size = 22.dp,
        )
    }
}

/**
 * The confirmation of a single edit: delete a comic, remove it from its nest, dissolve a nest
 * (its comics stay) or delete a nest with its comics. A nest that goes away is left if open.
 */
@Composable
internal fun ColumnScope.LibraryScreenEditContent(
    heldTitle: String,
    shownEdit: String,
    comic: Comic?,
    model: LibraryViewModel,
    group: Nest?,
    nestId: MutableState<String?>,
    edit: MutableState<String?>,
    selectedComic: MutableState<Comic?>,
    selectedNest: MutableState<Nest?>,
) {
    val dismiss = {
        edit.value = null
        selectedComic.value = null
        selectedNest.value = null
    }
    IosBottomConfirmation(heldTitle, dismiss, {
        when (shownEdit) {
            "deleteComic" -> comic?.let { model.delete(it.id) }
            "removeFromNest" -> comic?.let { model.move(it.id, null) }
            "dissolveNest" -> group?.let { model.deleteNest(it.id) }
            else -> group?.let { model.deleteNest(it.id, includingComics = true) }
        }
        if ((shownEdit == "dissolveNest" || shownEdit == "deleteNest") && group != null && nestId.value == group.id) nestId.value = null
        dismiss()
    })
}

/** Leaves selection mode: no selection and no pending batch confirmation remain. */
internal fun closeSelection(selection: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, batchConfirmation: MutableState<String?>) {
    selection.value = false
    selectedIds.value = emptySet()
    batchConfirmation.value = null
}

/** Ends a search: the query is cleared, the field gives up focus and the tabs come back. */
internal fun closeSearch(focus: FocusManager, query: MutableState<String>, searching: MutableState<Boolean>) {
    query.value = ""
    focus.clearFocus()
    searching.value = false
}

/**
 * Stores the order [ordered] holds through ComicRepository.reorder. When the store refuses it
 * (the nest changed meanwhile) the list goes back to [comics] and the message shows.
 */
internal fun commit(scope: CoroutineScope, ordered: MutableState<List<Comic>>, graph: AppGraph, nest: Nest, comics: List<Comic>) {
    val ids = ordered.value.map { it.id }
    // Nothing to store when the order did not change.
    if (ids == comics.map { it.id }) return
    scope.launch {
        try {
            graph.comics.reorder(nest.id, ids)
        } catch (error: java.util.concurrent.CancellationException) {
            throw error
        } catch (error: Exception) {
            ordered.value = comics
            ToastManager.show(error.message ?: "操作失败，请重试", ToastKind.ERROR)
        }
    }
}

/** Lets the dragged nest card go: it settles back into the stack, then the marker clears. */
internal fun nestReleaseCard(drag: IosMotionAxis, draggedComic: MutableState<String?>) {
    drag.settle(0f) { draggedComic.value = null }
}
