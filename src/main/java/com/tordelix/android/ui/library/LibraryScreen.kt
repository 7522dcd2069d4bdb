/*
 * Shows the whole library screen. The screen keeps all of its UI state in remembered holders and
 * collects the comics, nests and drives flows. From these it derives the shown items, the recent
 * list and the selectable comics. Then it passes the holders themselves, rather than their values,
 * to the content, the sidebar and a stack of presentations, so that any of them can open or close
 * another. Each presentation is driven by one nullable holder and is shown while that holder has a
 * value. libraryItems builds and orders the grid's items from the comics, nests, query and sort
 * choice.
 */
package com.tordelix.android.ui.library

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.cloud.CloudViewModel
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.rememberIosMotionAxis
import com.tordelix.android.ui.sidebar.SidebarContent
import com.tordelix.core.ComicSearch
import com.tordelix.core.ComicTitles
import kotlin.math.roundToInt

/**
 * The library: the local and cloud tabs with search, sort and selection, an open nest, and every
 * sheet, menu and popup the library opens, all acting through [library].
 */
@Composable
fun LibraryScreen(
    graph: AppGraph,
    library: LibraryViewModel,
    cloud: CloudViewModel,
    initialCloudRoute: Boolean,
    onOpenEntry: (String) -> Unit,
    onImport: (String?) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // These states follow the view model's and the cloud model's flows while the lifecycle is at
    // least started, and stop collecting below that.
    val comicsState = library.comics.collectAsStateWithLifecycle()
    val nestsState = library.nests.collectAsStateWithLifecycle()
    val drivesState = cloud.drives.collectAsStateWithLifecycle()
    // The sort field and each field's direction are kept in prefs: names ascending, times newest
    // first until chosen otherwise.
    val prefs = remember { context.getSharedPreferences("library_sort", Context.MODE_PRIVATE) }
    // The sort field is the index libraryItems expects: 0 name, 1 created, 2 last read.
    val sortState = remember { mutableIntStateOf(prefs.getInt("field", 0)) }
    val directionsState = remember { mutableStateOf(List(3) { prefs.getBoolean("ascending$it", it == 0) }) }
    // The open nest is the only holder kept with rememberSaveable, so it survives recreation while
    // the other holders start over.
    val nestIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val importPopupState = remember { mutableStateOf(false) }
    val selectionState = remember { mutableStateOf(false) }
    val selectionNestIdState = remember { mutableStateOf<String?>(null) }
    val selectionToNestState = remember { mutableStateOf(false) }
    val selectedIdsState = remember { mutableStateOf(emptySet<String>()) }
    // Holds the name of a pending batch action, and the confirmation is shown while it is
    // non-null.
    val batchConfirmationState = remember { mutableStateOf<String?>(null) }
    val selectedComicState = remember { mutableStateOf<Comic?>(null) }
    val selectedNestState = remember { mutableStateOf<Nest?>(null) }
    val initialState = remember { mutableStateOf("") }
    // Holds the kind of edit in progress. The values "createNest", "renameNest" and "renameComic"
    // go to the popup, and any other value goes to the edit sheet.
    val editState = remember { mutableStateOf<String?>(null) }
    val moveSheetState = remember { mutableStateOf(false) }
    val coverComicState = remember { mutableStateOf<Comic?>(null) }
    val exportingComicState = remember { mutableStateOf<Comic?>(null) }
    val exportingNestState = remember { mutableStateOf<Nest?>(null) }
    val recentMenuState = remember { mutableStateOf<Comic?>(null) }
    val searchingState = remember { mutableStateOf(false) }
    val queryState = remember { mutableStateOf("") }
    val sortMenuState = remember { mutableStateOf(false) }
    // Two pages; the second one is the page initialCloudRoute scrolls to.
    val tabs = rememberPagerState { 2 }
    val sidebarState = remember { mutableStateOf(false) }
    // The sidebar's position in pixels runs from 0 when closed to sidebarWidth when fully open. It
    // is shared by the drag handler, the settle effect, the scrim and the sidebar's offset.
    val sidebarMotion = rememberIosMotionAxis(0f)
    val sidebarVelocity = remember { VelocityTracker() }
    val sidebarDragging = remember { mutableStateOf(false) }
    val sidebarDistance = remember { mutableFloatStateOf(0f) }
    val sidebarHaptic = remember { mutableStateOf(false) }
    // The premium check is read again on every recomposition.
    val premium = graph.purchase.hasPremiumAccess()

    val comics = comicsState.value
    val nests = nestsState.value
    // The query is null unless search is on and the text has a non-blank character, so a blank
    // search shows the full library rather than an empty match.
    val query = queryState.value.takeIf { searchingState.value && it.isNotBlank() }
    // For example, with sort 1 and directions [true, false, false], nests and loose comics come
    // out newest-created first.
    val shown = libraryItems(comics, nests, query, sortState.intValue, directionsState.value[sortState.intValue])
    // Read comics, the latest first.
    val recent = comics.filter { it.lastReadAt > 0L }.sortedByDescending { it.lastReadAt }
    // Selection works on the open nest's comics, on the comics outside that nest when adding to
    // it, and on the comics outside any nest from the library itself.
    val selectionNestId = selectionNestIdState.value
    val selectionComics = when {
        selectionNestId == null -> comics.filter { it.nestId == null }
        selectionToNestState.value -> comics.filter { it.nestId != selectionNestId }
        else -> comics.filter { it.nestId == selectionNestId }.sortedWith(nestComicOrder)
    }
    // The ids selected at this composition, handed to the sheets and actions as the batch they act
    // on.
    val actionIds = selectedIdsState.value
    // Receives the ids that can be selected in the current mode, together with the selection
    // holders.
    LibraryScreenSelectionSync(selectionComics.map { it.id }.toSet(), selectionState, selectedIdsState)

    // Keyed on the view model, so the error collector starts once and restarts only for a
    // different instance.
    LaunchedEffect(library) { libraryErrorToasts(library) }
    // Runs again only when the route flag changes, and scrolls to the cloud page only when it is
    // true.
    LaunchedEffect(initialCloudRoute) { if (initialCloudRoute) scrollToSecondTab(tabs) }
    // Restarted on each keystroke, so only a settled query is reported.
    LaunchedEffect(searchingState.value, queryState.value) { librarySearchAnalytics(graph, shown, searchingState, queryState) }
    // The sidebar width is converted to pixels to match the units of sidebarMotion.position.
    val sidebarWidth = with(density) { SidebarWidth.toPx() }
    // When the open flag changes (a scrim tap, for example), the axis animates to the open width
    // or to 0. It stays still while a drag is in progress, because the drag handler is then moving
    // the axis.
    LaunchedEffect(sidebarState.value) {
        if (!sidebarDragging.value) sidebarMotion.settle(if (sidebarState.value) sidebarWidth else 0f, IosMotion.sheet())
    }

    Box(
        Modifier.fillMaxSize().background(IosPalette.background).pointerInput(Unit) {
            // The gesture is keyed on Unit, so it is set up once. It sees later values only
            // through the state holders it receives.
            with(LibrarySidebarPointerInput(nestIdState, sidebarDistance, sidebarMotion, sidebarVelocity, sidebarDragging, sidebarHaptic, density, sidebarState, view)) { invoke() }
        },
    ) {
        // This is null when no nest is open, and also when the open id no longer matches any nest,
        // in which case the library is shown instead.
        val shownNest = nests.firstOrNull { it.id == nestIdState.value }
        // Animates between the library (null) and a nest's screen as the shown nest changes.
        AnimatedContent(shownNest, label = "library") { nest ->
            LibraryScreenContent(
                graph, onOpenEntry, nestIdState, importPopupState, selectionNestIdState, selectionToNestState,
                selectedIdsState, selectionState, comicsState, selectedComicState, selectedNestState, initialState,
                editState, exportingNestState, shown, tabs, sidebarState, searchingState, queryState, focus, scope,
                cloud, sortMenuState, prefs, sortState, directionsState, premium, context, recent, drivesState,
                recentMenuState, library,
            )(this, nest)
        }
        // The sidebar follows its motion axis; the dimmed rest of the screen closes it.
        if (sidebarState.value || sidebarMotion.position > 0f) {
            // The scrim's alpha scales with how far the sidebar is open. At half the width it is
            // 0.3 × 0.5 = 0.15, and the value is clamped so overshoot cannot pass 0.3.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f * (sidebarMotion.position / sidebarWidth).coerceIn(0f, 1f)))
                    .testTag("sidebar-scrim").iosClick { sidebarState.value = false },
            )
            // The offset is position minus width. At 0 the sidebar sits a full width off the left
            // edge, and at sidebarWidth its offset is 0.
            SidebarContent(
                graph,
                Modifier.width(SidebarWidth).fillMaxHeight().offset { IntOffset((sidebarMotion.position - sidebarWidth).roundToInt(), 0) }
                    .background(IosPalette.secondary).testTag("sidebar"),
                sidebarState.value,
                ShowMembershipAction(graph.access),
            )
        }
    }

    // Turning the flag into Unit-or-null gives IosPresentation a value while the popup is open.
    IosPresentation(if (importPopupState.value) Unit else null) {
        ImportPopupContent(importPopupState, scope, tabs, onImport, nestIdState, cloud)
    }
    IosPresentation(if (selectionState.value) Unit else null) {
        LibraryScreenSheet(
            selectionState, selectedIdsState, batchConfirmationState, graph, selectionComics, actionIds, library,
            selectionNestIdState, selectionToNestState, nestsState, initialState, editState, moveSheetState,
        )
    }
    // The action name itself is the presented value and is handed to the confirmation content.
    IosPresentation(batchConfirmationState.value) { action ->
        LibraryActionContent(action, selectionComics, actionIds, nestsState, selectionNestIdState, batchConfirmationState, library, selectionState, selectedIdsState)
    }
    IosPresentation(if (moveSheetState.value) Unit else null) {
        SelectionNestSheet(
            graph, selectionState, selectedIdsState, comicsState, actionIds, library, nestIdState, selectionNestIdState,
            selectedComicState, nestsState, moveSheetState, initialState, editState, batchConfirmationState,
        )
    }
    // The menus step aside while an edit or the move sheet they opened is shown.
    IosPresentation(selectedComicState.value.takeIf { editState.value == null && !moveSheetState.value }) { comic ->
        LibraryComicMenu(
            comic, selectedComicState, graph, selectedIdsState, scope, library, initialState, editState,
            moveSheetState, coverComicState, exportingComicState,
        )
    }
    // The nest menu is hidden while an edit it started is shown, in the same way as the comic
    // menu.
    IosPresentation(selectedNestState.value.takeIf { editState.value == null }) { nest ->
        LibraryNestMenu(
            selectedNestState, graph, comicsState, nestIdState, selectionNestIdState, selectionToNestState,
            selectedIdsState, selectionState, exportingNestState, selectedComicState, initialState, editState,
        )(nest)
    }
    IosPresentation(recentMenuState.value) { comic -> LibraryScreenRecentMenu(comic, recentMenuState, library) }
    // The edit kind chooses between the name popup and the edit sheet; see the values listed at
    // editState.
    IosPresentation(editState.value) { shownEdit ->
        if (shownEdit == "createNest" || shownEdit == "renameNest" || shownEdit == "renameComic") {
            NestEditPopupContent(
                selectionState, library, actionIds, nestIdState, selectedIdsState, initialState, editState,
                moveSheetState, selectedComicState, selectedNestState,
            )(shownEdit)
        } else {
            LibraryScreenEditSheet(shownEdit, selectedComicState, selectedNestState, nestsState, comicsState, editState, library, nestIdState)
        }
    }
    // Each of these last three closes by clearing the holder it receives.
    IosPresentation(coverComicState.value) { comic -> LibraryScreenChangeCover(comic, graph, coverComicState) }
    IosPresentation(exportingComicState.value) { comic -> LibraryScreenExportComic(comic, graph, exportingComicState) }
    IosPresentation(exportingNestState.value) { nest -> LibraryScreenExportNest(nest, graph, comicsState, exportingNestState) }
}

/**
 * The library's items: its nests and the comics outside any nest, or, for a [query], the nests
 * and all comics whose names match it; ordered by the sort field (0 name, 1 created, 2 last read).
 */
internal fun libraryItems(comics: List<Comic>, nests: List<Nest>, query: String?, sort: Int, ascending: Boolean): List<LibraryItem> {
    // The nest's last-read time is the latest of its members' times, or 0 for an empty nest. For
    // example, members read at 5 and 9 give 9.
    fun nestItem(nest: Nest): LibraryItem {
        val members = comics.filter { it.nestId == nest.id }
        return LibraryItem(nest.id, nest.name, nest.createdAt, members.maxOfOrNull { it.lastReadAt } ?: 0L, nest = nest)
    }
    fun comicItem(comic: Comic) = LibraryItem(comic.id, comic.title, comic.createdAt, comic.lastReadAt, comic = comic)
    // A search lists matching nests and all matching comics, including comics inside a nest, so a
    // comic can appear next to its own nest.
    val items = if (query != null) {
        nests.filter { ComicSearch.matches(it.name, query) }.map(::nestItem) + comics.filter { ComicSearch.matches(it.title, query) }.map(::comicItem)
    } else {
        // Without a search, comics inside a nest are left out and are reached through the nest's
        // card.
        nests.map(::nestItem) + comics.filter { it.nestId == null }.map(::comicItem)
    }
    // Created and last-read ties fall back to the title. A title sort uses ComicTitles and breaks
    // ties by id. Any sort value other than 1 or 2 sorts by title.
    val order: Comparator<LibraryItem> = when (sort) {
        1 -> ThenByTitleComparator(CreatedComparator())
        2 -> ThenByTitleComparator(ReadComparator())
        else -> ThenByIdComparator(TitleComparator(ComicTitles))
    }
    // Descending reverses the whole comparator, tie-breakers included. For example, equal titles
    // then come out in descending id order.
    return items.sortedWith(if (ascending) order else order.reversed())
}
