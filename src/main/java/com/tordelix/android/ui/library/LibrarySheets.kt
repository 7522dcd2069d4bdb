/*
 * Provides the library's nest picker sheet, a title builder for move and download confirmations,
 * and a searchable comic grid with a bulk-action bar. NestSelectionSheet keeps the chosen nest id
 * as local state and shows a confirmation panel for that nest through IosPresentation. Clearing
 * the id closes the panel while the sheet stays open. ComicsManagementContent does not own the
 * selection: it reads selectedIds and reports every change through onSelection, so the caller must
 * pass the new set back in. When toNest is non-null, the bottom bar becomes a transfer
 * confirmation titled by transferTitle instead of the action row.
 */
package com.tordelix.android.ui.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.tordelix.android.R
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosBottomConfirmation
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosIconButton
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.comicGridMinWidth
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import com.tordelix.android.ui.trFormat
import com.tordelix.core.ComicSearch

@Composable
fun NestSelectionSheet(
    graph: AppGraph,
    nests: List<Nest>,
    comics: List<Comic>,
    title: @Composable (Nest) -> String,
    onDismiss: () -> Unit,
    onCreate: () -> Unit,
    onConfirm: (Nest) -> Unit,
) {
    // Only the id is stored. The next line looks it up again in the current nests on every
    // recomposition, so if that nest leaves the list, chosen becomes null and the panel closes.
    var chosenId by remember { mutableStateOf<String?>(null) }
    val chosen = nests.firstOrNull { it.id == chosenId }
    IosSheet(onDismiss) {
        // With no nests, a placeholder replaces the grid, and tapping it calls onCreate.
        if (nests.isEmpty()) LibraryPlaceholder("还没有漫画集\n点击创建吧", onCreate)
        else LazyVerticalGrid(
            columns = GridCells.Adaptive(comicGridMinWidth()), modifier = Modifier.fillMaxSize().testTag("nest-choice-grid"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each cell's state with its nest when the list changes. Every cell
            // gets the resolved chosen nest and a callback that sets chosenId.
            items(nests, key = { it.id }) { nest -> NestChoiceItem(nest, chosen, { chosenId = it }, graph, comics) }
        }
    }
    // A non-null chosen shows the panel for that nest, and a null one hides it.
    IosPresentation(chosen) { nest ->
        val currentTitle = title(nest)
        // Keeps the title stable while the panel for this nest is shown
        val heldTitle = remember(nest.id) { currentTitle }
        // Both the panel's dismiss and the cancel callback handed to NestSelectionPanel only clear
        // chosenId. The sheet's own onDismiss is not called here.
        IosPanel(onDismiss = { chosenId = null }) { NestSelectionPanel(heldTitle, onConfirm, nest, { chosenId = null }) }
    }
}

@Composable
fun transferTitle(names: List<String>, nestName: String, download: Boolean = false) = if (names.size == 1) {
    trFormat(if (download) "下载《%s》\n到《%s》" else "移动《%s》\n到《%s》", names.first(), nestName)
} else {
    trFormat(if (download) "下载《%s》等%s册\n到《%s》" else "移动《%s》等%s册\n到《%s》", names.firstOrNull().orEmpty(), names.size, nestName)
}

@Composable
fun ComicsManagementContent(
    graph: AppGraph,
    comics: List<Comic>,
    selectedIds: Set<String>,
    inNest: Boolean,
    toNest: Nest?,
    onSelection: (Set<String>) -> Unit,
    onCreate: () -> Unit,
    onMove: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
    onFinish: () -> Unit,
) {
    // The query is held in this composable, so the search text is lost when it leaves composition.
    var query by remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Recomputed on every recomposition, with ComicSearch.matches deciding each title.
    val visible = comics.filter { ComicSearch.matches(it.title, query) }
    // Drop the selection when none of the filtered comics is selected
    LaunchedEffect(query) {
        // This runs only when the query changes. If selection is {a} and the query narrows the
        // list to {b, c}, the selection is cleared. If nothing matches, the selection is kept.
        if (visible.isNotEmpty() && visible.none { it.id in selectedIds }) onSelection(emptySet())
    }
    Column(Modifier.fillMaxSize()) {
        // The outer row is the tinted strip with rounded bottom corners, and the inner row is the
        // bordered search field.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)).background(IosPalette.secondary).padding(horizontal = 16.dp).padding(bottom = 4.dp).height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(12.dp)).background(IosPalette.theme).border(2.dp, IosPalette.line, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                IosIcon(R.drawable.ios_search, null, size = 16.dp)
                // The decorationBox draws the placeholder text under the field only while the
                // query is empty.
                BasicTextField(query, { query = it }, Modifier.weight(1f).padding(start = 8.dp).testTag("management-search"), textStyle = iosText(14, color = IosPalette.text), singleLine = true, cursorBrush = SolidColor(IosPalette.text), decorationBox = { field -> Box(contentAlignment = Alignment.TopStart) { if (query.isEmpty()) Text(tr("漫画"), color = IosPalette.placeholder, style = iosText(14)); field() } })
                // The clear icon appears only when there is text. Resetting the query relaunches
                // the selection effect above.
                if (query.isNotEmpty()) IosIcon(R.drawable.ios_close, "清除搜索", Modifier.iosClick { query = "" }, 16.dp)
            }
        }
        // The placeholder text depends on whether a search is active, and tapping it does nothing.
        if (visible.isEmpty()) Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { LibraryPlaceholder(if (query.isEmpty()) "空空如也" else "没有搜索到", {}) }
        else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(comicGridMinWidth()), modifier = Modifier.weight(1f).padding(horizontal = 16.dp).testTag("management-grid"),
                contentPadding = PaddingValues(top = 16.dp, bottom = 34.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only matching comics are shown, but selectedIds may still hold ids of comics the
                // search has hidden.
                items(visible, key = { it.id }) { comic -> ComicsManagementItem(comic, selectedIds, focus, onSelection, graph) }
            }
        }
        // The bar is shown only while at least one comic is selected.
        AnimatedVisibility(
            selectedIds.isNotEmpty(),
            enter = expandVertically(IosMotion.ease()) + fadeIn(IosMotion.ease()),
            exit = shrinkVertically(IosMotion.ease()) + fadeOut(IosMotion.ease()),
        ) { toNest?.let {
            // This filters all comics, not just the visible ones, so hidden selected comics appear
            // in the title and count.
            val selectedComics = comics.filter { c -> c.id in selectedIds }
            IosBottomConfirmation(
                title = transferTitle(selectedComics.map { comic -> comic.title }, it.name),
                onCancel = { onSelection(emptySet()) },
                onConfirm = onFinish,
                modifier = Modifier.navigationBarsPadding(),
            )
        } ?: Row(Modifier.fillMaxWidth().navigationBarsPadding().height(50.dp).testTag("management-actions"), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Focus is cleared first. Toggling compares sizes: with 5 comics and 5 ids selected,
            // it clears the selection; otherwise it selects all 5 ids, including comics hidden by
            // the search.
            IosIconButton(if (selectedIds.size == comics.size) R.drawable.ios_checkmark_square_big else R.drawable.ios_checkmark_empty_square, "全选") { focus.clearFocus(); onSelection(if (selectedIds.size == comics.size) emptySet() else comics.map { c -> c.id }.toSet()) }
            // Creating a nest is offered only outside a nest.
            if (!inNest) IosIconButton(R.drawable.ios_folder_add, "新建漫画集", onClick = onCreate)
            IosIconButton(R.drawable.ios_folder_move, "移动", onClick = onMove)
            // Removing from a nest is offered only inside one.
            if (inNest) IosIconButton(R.drawable.ios_remove_from_folder, "从漫画集移除", onClick = onRemove)
            IosIconButton(R.drawable.ios_delete_red, "删除", onClick = onDelete)
        }
        }
    }
}
