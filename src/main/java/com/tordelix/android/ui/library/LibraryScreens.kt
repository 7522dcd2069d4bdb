/*
 * Lays out the library's item grid, an open nest's screen, and the list used to reorder a nest.
 * LibraryGrid stacks the recent row, the import tasks, the items and the storage line in one
 * adaptive grid, each under its own key. NestScreen keeps the selected card's index and the comic
 * id in step through two effects. It shares a motion axis, the dragged comic and a card threshold
 * between its drag handler and the card layout. NestReorderList shows a local copy of the stored
 * order, which drags and accessibility actions rearrange. That copy is rebuilt whenever the stored
 * list changes.
 */
package com.tordelix.android.ui.library

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosIconButton
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.comicGridMinWidth
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosCombinedClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.rememberIosMotionAxis
import com.tordelix.android.ui.tr

/**
 * The library grid: the recent-reading row, the unfinished imports of [tasks], then the nests and
 * comics of [shown], then the storage line. Without a storage line (the search grid) an empty
 * result says so; otherwise the empty library's placeholder opens the import.
 */
@Composable
internal fun LibraryGrid(
    graph: AppGraph,
    shown: List<LibraryItem>,
    recent: List<Comic>,
    comics: List<Comic>,
    onRead: (String) -> Unit,
    onOpenNest: (String) -> Unit,
    onComicMenu: (Comic) -> Unit,
    onNestMenu: (Nest) -> Unit,
    onImport: () -> Unit,
    storage: String?,
    onRecentMenu: ((Comic) -> Unit)? = null,
    tasks: List<ImportTask> = emptyList(),
    onRetry: (String) -> Unit = {},
) {
    // The placeholder appears only when nothing at all would be listed. A null storage marks the
    // search grid, so its empty result offers no import action.
    if (shown.isEmpty() && recent.isEmpty() && tasks.isEmpty()) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (storage == null) LibraryPlaceholder("没有搜索到", {}) else LibraryPlaceholder("点击开启漫画之旅", onImport)
            // An empty storage string still gets the library placeholder but no storage line.
            if (!storage.isNullOrEmpty()) StorageLine(storage)
        }
        return
    }
    // The column count adapts to the width, and each cell is at least comicGridMinWidth wide.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(comicGridMinWidth()),
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("library-grid"),
        contentPadding = PaddingValues(top = 8.dp, bottom = 34.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The recent row spans every column of its line, like the task lines and the storage line.
        if (recent.isNotEmpty()) item(key = "recent", span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("最近阅读"), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(recent, key = { it.id }) { comic ->
                        // A recent card's long press opens the recent menu where one is given.
                        Box(Modifier.width(72.dp).testTag("recent-${comic.id}").iosCombinedClick({ onRead(comic.id) }, { (onRecentMenu ?: onComicMenu)(comic) })) {
                            ComicCover(graph, comic)
                        }
                    }
                }
            }
        }
        // Unfinished imports head the grid, keyed apart from the comic an import ends as.
        items(tasks, key = { "task-${it.id}" }, span = { GridItemSpan(maxLineSpan) }) { task -> ImportTaskLine(task, onRetry) }
        // Items are keyed by their own ids. Nests and comics share this key space with the literal
        // keys "recent" and "storage" and with the task- keys.
        items(shown, key = { it.id }) { item ->
            val nest = item.nest
            val comic = item.comic
            // An item carries either a nest or a comic. An item with neither takes a cell but
            // draws nothing.
            if (nest != null) {
                Box(Modifier.testTag("nest-${nest.id}").iosCombinedClick({ onOpenNest(nest.id) }, { onNestMenu(nest) })) {
                    // The nest's members are filtered out of the full comic list for each nest
                    // card.
                    NestCover(graph, nest, comics.filter { it.nestId == nest.id })
                }
            } else if (comic != null) {
                Box(Modifier.testTag("comic-${comic.id}").iosCombinedClick({ onRead(comic.id) }, { onComicMenu(comic) })) {
                    ComicCover(graph, comic)
                }
            }
        }
        // Same rule as the empty case: a null or empty storage string leaves out the line.
        if (!storage.isNullOrEmpty()) item(key = "storage", span = { GridItemSpan(maxLineSpan) }) { StorageLine(storage) }
    }
}

/** An unfinished import with its progress; a failed one adds its error, and a tap on it retries. */
@Composable
private fun ImportTaskLine(task: ImportTask, onRetry: (String) -> Unit) {
    // Only the exact state string "failed" counts as a failure, and only then is the line
    // tappable.
    val failed = task.state == "failed"
    Column(Modifier.fillMaxWidth().testTag("import-task-${task.id}").then(if (failed) Modifier.iosClick { onRetry(task.id) } else Modifier)) {
        // The progress is shown as given, followed by a percent sign.
        Text(tr("正在导入 ${task.displayName} · ${task.progress}%"), color = IosPalette.text, style = iosText(13), maxLines = 1)
        // When the task has no error text, a fixed fallback message is shown instead.
        if (failed) Text(tr(task.error ?: "导入失败，请重试"), color = IosPalette.systemRed, style = iosText(12))
    }
}

@Composable
private fun StorageLine(storage: String) {
    // The storage text goes through tr and is centred across the full width.
    Text(tr(storage), Modifier.fillMaxWidth().padding(vertical = 16.dp).testTag("library-storage"), color = IosPalette.placeholder, style = iosText(12), textAlign = TextAlign.Center)
}

/**
 * An open nest: its header (back, add, the reorder list, the menu) over the cards of its comics,
 * fanned in portrait and a carousel in landscape; a swipe moves between cards.
 */
@Composable
internal fun NestScreen(
    graph: AppGraph,
    nest: Nest,
    comics: List<Comic>,
    onRead: (String) -> Unit,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onManage: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDissolve: () -> Unit,
    onExport: () -> Unit,
    onComicMenu: (Comic) -> Unit,
) {
    val density = LocalDensity.current
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val menu = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf(false) }
    // Keyed on the nest's id, so opening another nest starts again at its first card with no
    // remembered id.
    val selectedIndex = remember(nest.id) { mutableIntStateOf(0) }
    val selectedId = remember(nest.id) { mutableStateOf<String?>(null) }
    // Not keyed on the nest, unlike the selected index and id.
    val draggedComic = remember { mutableStateOf<String?>(null) }
    // Starts at 100.dp and is shared by the drag handler and the card layout, so both use the same
    // value.
    val cardThreshold = remember { mutableStateOf(100.dp) }
    // The drag offset axis, moved by the drag handler and read by the card layout.
    val drag = rememberIosMotionAxis(0f)
    // The selected card follows its comic when the list changes, and the id follows the index
    // when a swipe moves it.
    LaunchedEffect(comics) { selectIndexOfSelected(comics, selectedId, selectedIndex) }
    LaunchedEffect(comics, selectedIndex.intValue) { selectIdAtSelectedIndex(comics, selectedIndex, selectedId) }
    Column(Modifier.fillMaxSize().background(IosPalette.background)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ChevronLeft, tr("返回"), Modifier.size(44.dp).iosClick(onBack).padding(10.dp), tint = IosPalette.text)
            Text(nest.name, Modifier.weight(1f).testTag("nest-title"), color = IosPalette.text, style = iosText(18, FontWeight.SemiBold), maxLines = 1)
            IosIconButton(R.drawable.ios_add_circle, "添加漫画", onClick = onImport)
            Icon(Icons.Outlined.FormatListBulleted, tr("漫画列表"), Modifier.size(44.dp).iosClick { list.value = true }.padding(10.dp), tint = IosPalette.text)
            Box {
                Icon(Icons.Outlined.MoreHoriz, tr("更多"), Modifier.size(44.dp).iosClick { menu.value = true }.padding(10.dp), tint = IosPalette.text)
                // The menu's flag becomes Unit-or-null, so the popover shows while it is true.
                IosPresentation(if (menu.value) Unit else null) {
                    NestScreenPopoverContent(menu, onManage, onExport, onRename, comics, onDissolve, onDelete)
                }
            }
        }
        // An empty nest shows the add placeholder instead of cards, so the drag handler never runs
        // on an empty list.
        if (comics.isEmpty()) {
            LibraryPlaceholder("点击添加漫画", onImport)
        } else {
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().testTag("nest-cards").pointerInput(comics, landscape) {
                    with(NestScreenDragHandler(comics, drag, selectedIndex, draggedComic, density, landscape, cardThreshold)) { invoke() }
                },
            ) {
                LibraryNestScreen(graph, comics, density, cardThreshold, drag, selectedIndex, draggedComic, landscape, onRead, onComicMenu)
            }
        }
    }
    // The reorder panel opens from the list button in the header.
    IosPresentation(if (list.value) Unit else null) { NestScreenPanel(list, graph, nest, comics, onRead, onComicMenu) }
}

/**
 * The nest's comics in their order, each with a grip: a long press on the grip starts a drag that
 * moves the comic; the accessibility actions move it up or down. Either ends in
 * ComicRepository.reorder.
 */
@Composable
internal fun NestReorderList(graph: AppGraph, nest: Nest, comics: List<Comic>, onRead: (String) -> Unit, onComicMenu: (Comic) -> Unit) {
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Restarts from the stored order whenever the stored list changes.
    val ordered = remember(comics) { mutableStateOf(comics) }
    // The id of the comic whose grip is being dragged; its row is painted in the theme colour.
    val dragging = remember { mutableStateOf<String?>(null) }
    // A shared pixel value that the grip's drag handler reads and writes.
    val center = remember { mutableFloatStateOf(0f) }
    // The grip colour is read during composition and captured for the draw lambda.
    val grip = IosPalette.placeholder
    LazyColumn(Modifier.fillMaxWidth().testTag("nest-reorder-list"), state = state) {
        // The rows come from the local copy, so a drag can move them before anything is stored.
        items(ordered.value, key = { it.id }) { comic ->
            Row(
                Modifier.fillMaxWidth().height(72.dp)
                    .background(if (dragging.value == comic.id) IosPalette.theme else Color.Transparent)
                    .testTag("reorder-${comic.id}")
                    .semantics(properties = ReorderSemanticsActions(ordered, comic, scope, graph, nest, comics))
                    .iosCombinedClick({ onRead(comic.id) }, { onComicMenu(comic) })
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A small cover without its title, since the title sits next to it.
                Box(Modifier.width(42.dp)) { ComicCover(graph, comic, showTitle = false) }
                Text(comic.title, Modifier.weight(1f).padding(horizontal = 12.dp), color = IosPalette.text, style = iosText(14), maxLines = 2)
                Box(
                    Modifier.size(24.dp, 20.dp).testTag("grip-${comic.id}").drawBehind { GripLinesDraw(grip)(this) }.pointerInput(comic.id, comics) {
                        with(PointerDragHandler(comic, state, dragging, center, scope, ordered, graph, nest, comics)) { invoke() }
                    },
                )
            }
        }
    }
}
