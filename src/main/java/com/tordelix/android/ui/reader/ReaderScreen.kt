/*
 * ReaderScreen picks a view model for the entry and collects the library's comics. It waits for
 * the comic to arrive, then hands everything to ReaderContent, which keeps all the reader's
 * remembered state. That state covers the config copy, the laid-out units and their source pages,
 * the current unit index, a pending jump, the anchor page and offset, and the overlay flags.
 * Source pages go through ReaderLayoutLoader into units, and one of three readers, chosen by
 * pageMode, shows them. Each reader reports the index on screen through ReaderProgressCallback.
 * Volume keys, taps, auto paging and the settings panel move the reader the other way by writing
 * the jump state, which each reader clears once it has scrolled there.
 */
package com.tordelix.android.ui.reader

import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tordelix.android.app.AppGraph
import com.tordelix.android.app.MainActivity
import com.tordelix.android.app.factory
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.platform.PageImageActions
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.LocalPresentation

/**
 * The reader for one comic and its nest siblings: the pages in the mode the comic's config picks,
 * the toolbar and settings panel behind a tap in the middle, the page menu on a long press, and
 * the reading position saved as pages turn and when the reader closes.
 */
@Composable
fun ReaderScreen(graph: AppGraph, entryId: String, onClose: () -> Unit) {
    // The key gives each entry its own view model, so opening another comic does not reuse the
    // state of the previous one.
    val model: ReaderViewModel = viewModel(key = "reader-$entryId", factory = factory { ReaderViewModel(graph, entryId) })
    val state by model.state.collectAsState()
    // Starts as an empty list, so books stays empty until the library flow emits for the first
    // time.
    val comics by graph.comics.comics.collectAsState(initial = emptyList())
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("reader")) {
        // The first state holds no comic; the reader starts once the comic arrives with its pages.
        state.comic?.let { entry -> ReaderContent(graph, model, entry, state.pages, model.books(comics), onClose) }
    }
}

/**
 * Only entered once a comic is present; everything it remembers lives as long as this composition,
 * and the states are passed down by reference so children and effects write them directly.
 */
@Composable
private fun ReaderContent(
    graph: AppGraph,
    model: ReaderViewModel,
    entry: Comic,
    sourcePages: List<Page>,
    books: List<Comic>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // A context that is not a MainActivity leaves activity null, and then the keep-screen-on flag
    // and the volume key hook are skipped.
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // With no presentation provided, the reader counts as presented.
    val presented = LocalPresentation.current?.visible ?: true

    // A local copy, so settings changes show at once; the LaunchedEffect below puts the stored
    // value back whenever entry.config changes.
    val config = remember { mutableStateOf(entry.config) }
    // The stored config is shown again whenever it changes in the database.
    LaunchedEffect(entry.id, entry.config) { ReaderConfigLoader(entry, config)() }
    // Filled by the layout loader; while it is empty, pages is empty and no reader is drawn.
    val units = remember { mutableStateOf(emptyList<ReaderUnit>()) }
    val layoutSources = remember { mutableStateOf(emptyList<Page>()) }
    // An index into units, not into the source pages, since one unit can cover several source
    // pages.
    val current = remember { mutableIntStateOf(0) }
    // A requested unit index; the volume keys, auto paging and the tap handler set it, and the
    // active reader scrolls there and sets it back to null.
    val jump = remember { mutableStateOf<Int?>(null) }
    val sourcePageId = remember { mutableStateOf<String?>(null) }
    // Starts from the saved split offset and goes, along with sourcePageId, to the layout loader.
    val sourceOffset = remember { mutableDoubleStateOf(entry.readingSourceOffset ?: 0.0) }
    val processing = remember { mutableStateOf(false) }
    val controls = remember { mutableStateOf(false) }
    val settingArea = remember { mutableIntStateOf(0) }
    val autoPaging = remember { mutableStateOf(false) }
    val autoPagingRemaining = remember { mutableFloatStateOf(entry.config.autoPagingDuration) }
    val imageMenu = remember { mutableStateOf<Page?>(null) }
    // The id of a page whose save waits for the storage permission result.
    val pendingSave = remember { mutableStateOf<String?>(null) }
    val exporting = remember { mutableStateOf(false) }
    val widthAdjust = remember { mutableStateOf(false) }
    val widthDragging = remember { mutableStateOf(false) }
    // Any change to this counter restarts the width auto-hide effect below.
    val widthRevision = remember { mutableIntStateOf(0) }
    val viewportBounds = remember { mutableStateOf(Rect.Zero) }
    // Tracks which book of the nest the current unit belongs to; it starts at the entry.
    val comicId = remember { mutableStateOf(entry.id) }
    // The saved page of the entry comic, counted across the books before it.
    val initialOrdinal = remember {
        (sourcePages.indexOfFirst { it.comicId == entry.id }.coerceAtLeast(0) + entry.lastReadPageIndex)
            .coerceIn(0, sourcePages.lastIndex.coerceAtLeast(0))
    }

    val cfg = config.value
    // Setting 1 is white, 2 follows the system theme, and any other value is black.
    val background = when (cfg.background) {
        1 -> Color.White
        2 -> if (isSystemInDarkTheme()) Color.Black else Color.White
        else -> Color.Black
    }
    // White text only on black; a white background gets black text.
    val foreground = if (background == Color.Black) Color.White else Color.Black

    // Reading telemetry: one session while the reader is shown, active while it is on screen and
    // resumed, flushed every minute.
    DisposableEffect(model) {
        // Keyed on the model, so the session opens once with the config at that moment; later
        // config changes do not reopen it.
        model.reading.open(entry.format, cfg.pageMode, cfg.orientation, entry.nestId != null)
        ReaderTelemetryDisposable(model, activity)
    }
    // For example, a hidden presentation or a lifecycle that is only STARTED counts as not
    // reading.
    val activelyReading = presented && lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED)
    DisposableEffect(activelyReading) {
        // On each change the old effect's dispose sets inactive first, then the new value is
        // applied.
        model.reading.active(activelyReading)
        ReadingInactiveDisposable(model)
    }
    // The flush loop restarts every time activelyReading flips.
    LaunchedEffect(activelyReading) { ReadingFlushLoop(activelyReading, model).run(this) }
    // The screen stays on while reading.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without an activity there is no flag to clear, so an effect result that does nothing is
        // returned.
        if (activity != null) KeepScreenOnDisposable(activity) else EmptyDisposable()
    }
    // Volume keys turn the page while the reader is mounted: up goes forward, down back.
    val volumeAction = remember {
        { next: Boolean ->
            val target = current.intValue + if (next) 1 else -1
            // Out-of-range turns are ignored: with 5 units and current 4, forward targets 5, which
            // is not in 0..4.
            if (target in units.value.indices) {
                // A manual turn stops auto paging.
                autoPaging.value = false
                jump.value = target
            }
        }
    }
    // volumeAction is remembered once and reads current and units when it is called, so this
    // effect does not restart as pages turn.
    DisposableEffect(activity, volumeAction) {
        activity?.readerVolumeAction = volumeAction
        ReaderVolumeActionDisposable(activity, volumeAction)
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // Landscape windows show two pages at once, except in continuous scrolling.
        val dual = maxWidth > maxHeight && cfg.pageMode != 1
        // Orientation is only a key when dual, so in single-page layout an orientation change does
        // not redo the layout.
        LaunchedEffect(
            sourcePages, cfg.autoSplitHorizontalPages, cfg.splitVersion, cfg.borderTrimMode, cfg.autoPages,
            if (dual) cfg.orientation else 0, dual, background,
        ) {
            // The loader writes units, layoutSources, current, jump, the anchor states and
            // processing; it starts from initialOrdinal.
            ReaderLayoutLoader(
                sourcePages, initialOrdinal, graph, dual, background, processing, sourcePageId, sourceOffset,
                config, units, layoutSources, current, jump,
            ).load(this)
        }
        val displayedUnits = units.value
        val displayedSources = layoutSources.value
        // Remapped only when the units list instance changes.
        val pages = remember(displayedUnits) { displayedUnits.map { it.page } }

        // The book shown is the one the current unit belongs to.
        LaunchedEffect(displayedUnits, current.intValue) {
            // An index with no unit leaves comicId as it was.
            displayedUnits.getOrNull(current.intValue)?.page?.comicId?.let { comicId.value = it }
        }
        // Falls back to the entry while the books list does not hold the id, for example before
        // the library emits.
        val comic = books.firstOrNull { it.id == comicId.value } ?: entry
        // A single book gives the settings panel no sibling list.
        val siblings = if (books.size > 1) books else emptyList()
        // Each unit keeps its index in the full layout; with book A at units 0–3 and book B at
        // 4–9, B's list holds indexes 4 to 9.
        val bookUnits = remember(displayedUnits, comic.id) { displayedUnits.withIndex().filter { it.value.page.comicId == comic.id } }
        // The position within the book: in that example, current 6 gives 2, and a current outside
        // the book gives -1.
        val bookCurrent = bookUnits.indexOfFirst { it.index == current.intValue }
        val bookSources = remember(displayedSources, comic.id) { displayedSources.filter { it.comicId == comic.id } }
        // The position of the current unit's first source page among the book's source pages, or 0
        // when any lookup fails.
        val bookSourceOrdinal = displayedUnits.getOrNull(current.intValue)
            ?.let { displayedSources.getOrNull(it.ordinals.first()) }
            ?.let { source -> bookSources.indexOfFirst { it.id == source.id } } ?: 0
        // An id not among the books is ignored.
        val onComic: (String) -> Unit = { id ->
            books.firstOrNull { it.id == id }?.let { book ->
                BookPositionJump(book, comic, displayedSources, displayedUnits, { comicId.value = it }, jump, autoPaging, controls)()
            }
        }

        // Built on each recomposition around the units shown now; readerProgress drops reports
        // once units holds a different list instance.
        val progress = ReaderProgressCallback(scope, displayedUnits, displayedSources, units, current, sourcePageId, sourceOffset, model)
        // Collectors are started once per list or pager, and they read this state so they always
        // call the newest callback.
        val latestProgress = rememberUpdatedState<(Int) -> Unit>(progress)
        val latestPersist = rememberUpdatedState<(ReaderUnit) -> Unit> { recordUnit(model, displayedSources, it) }
        // Set up once for the reader's lifetime; it is given states rather than values, so it sees
        // the latest units, index and recorder.
        DisposableEffect(Unit) { ReaderPersistDisposable(units, current, latestPersist) }

        // Auto paging counts down while nothing covers the page, and the countdown starts over on
        // each page.
        val autoPagingRunning = autoPaging.value && !controls.value && activelyReading && imageMenu.value == null
        LaunchedEffect(autoPaging.value, autoPagingRunning, current.intValue, cfg.autoPagingDuration) {
            // An exhausted countdown is refilled, so the next one starts at the full duration; a
            // paused one resumes from what was left.
            if (autoPagingRemaining.floatValue <= 0f) autoPagingRemaining.floatValue = cfg.autoPagingDuration
            AutoPagingCountdown(cfg.autoPagingDuration, autoPagingRunning, pages, autoPaging, autoPagingRemaining, current, jump)()
        }
        LaunchedEffect(autoPaging.value, controls.value, lifecycleState.value, current.intValue) {
            AutoPagingUpdate(model, pages, autoPaging, controls, lifecycleState, current).run()
        }
        LaunchedEffect(widthAdjust.value, widthDragging.value, widthRevision.intValue, cfg.pageMode, cfg.orientation) {
            WidthAdjustAutoHide(config, widthAdjust, widthDragging)()
        }

        // Rebuilt on each recomposition with the current pages and states.
        val onTap = ReaderTapHandler(pages, controls, settingArea, autoPaging, config, current, jump)
        // The bounds are in root coordinates and go to each ZoomablePage.
        Box(Modifier.fillMaxSize().onGloballyPositioned { viewportBounds.value = it.boundsInRoot() }) {
            // Mode 0 uses the curl reader, mode 1 a scrolling list, and any other mode a pager.
            if (pages.isNotEmpty()) when (cfg.pageMode) {
                0 -> CurlReader(
                    graph = graph,
                    pages = pages,
                    current = current.intValue,
                    config = cfg,
                    background = background,
                    jump = jump.value,
                    presented = presented,
                    onProgress = progress,
                    onJumpFinished = {
                        jump.value = null
                        progress(it)
                    },
                    onTap = onTap,
                    // A hand on the page drops a pending jump and closes the controls.
                    onInteraction = {
                        jump.value = null
                        controls.value = false
                    },
                    onLongPress = { index -> pages.getOrNull(index)?.let { showImageMenu(units, autoPaging, jump, imageMenu, it) } },
                    dual = dual,
                )
                1 -> {
                    // The initial index only counts when the list state is first created.
                    val list = rememberLazyListState(initialFirstVisibleItemIndex = current.intValue)
                    // Runs for as long as this list state exists, reporting through
                    // latestProgress.
                    LaunchedEffect(list) { trackListProgress(list, latestProgress) }
                    LaunchedEffect(jump.value) {
                        jumpToRequestedItem(jump, list, config, this, displayedUnits, displayedSources, units, current, sourcePageId, sourceOffset, model)
                    }
                    // The key lookup falls back to the position when it finds no id.
                    val itemKey = ItemKeyLookup({ _, item -> (item as Page).id }, pages)
                    val itemType = ItemContentTypeLookup(pages)
                    val vertical = cfg.orientation == 2
                    val content: LazyListScope.() -> Unit = {
                        items(pages.size, key = { itemKey(it) ?: it }, contentType = itemType) { index ->
                            val page = pages[index]
                            // Each side is raised to at least 1, so a page with unknown size, such
                            // as 0×0, gets ratio 1 instead of a division by zero.
                            val ratio = page.width.coerceAtLeast(1).toFloat() / page.height.coerceAtLeast(1)
                            // Vertically, the item spans the width and the inner box takes the
                            // webtoon width ratio. Horizontally, the item fills the height and the
                            // ratio sets its width.
                            Box(
                                if (vertical) Modifier.fillParentMaxWidth() else Modifier.fillParentMaxHeight().aspectRatio(ratio),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(if (vertical) Modifier.fillMaxWidth(cfg.webtoonContentWidthRatio).aspectRatio(ratio) else Modifier.fillMaxSize()) {
                                    ZoomablePage(graph, page, viewportBounds.value, onTap, ShowImageMenuAction(units, autoPaging, jump, imageMenu, page))
                                }
                            }
                        }
                    }
                    // Orientation 2 scrolls down; otherwise a row, reversed for orientation 1.
                    if (vertical) LazyColumn(Modifier.fillMaxSize().testTag("reader-list"), list, content = content)
                    else LazyRow(Modifier.fillMaxSize().testTag("reader-list"), list, reverseLayout = cfg.orientation == 1, content = content)
                }
                else -> {
                    // The count lambda is read by the pager, so the page count follows pages.
                    val pager = rememberPagerState(initialPage = current.intValue) { pages.size }
                    // Keyed on the pager, so one collector reports settled pages for its whole
                    // life.
                    LaunchedEffect(pager) { SettledPageProgress(pager, latestProgress)() }
                    LaunchedEffect(jump.value) {
                        jumpToPage(jump, pager, config, displayedUnits, displayedSources, units, current, sourcePageId, sourceOffset, model)
                    }
                    if (cfg.orientation == 2) {
                        // Keying pages by id keeps each page's remembered state with its page when
                        // the layout changes.
                        VerticalPager(pager, Modifier.fillMaxSize().testTag("reader-pager"), key = { pages[it].id }) { index ->
                            PagerPageContent(graph, pages, controls, settingArea, autoPaging, config, current, units, viewportBounds, jump, imageMenu, index)
                        }
                    } else {
                        HorizontalPager(pager, Modifier.fillMaxSize().testTag("reader-pager"), reverseLayout = cfg.orientation == 1, key = { pages[it].id }) { index ->
                            PagerPageContent(graph, pages, controls, settingArea, autoPaging, config, current, units, viewportBounds, jump, imageMenu, index)
                        }
                    }
                }
            }
        }
        // Shown over the page while the layout loader is working.
        if (processing.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = foreground)

        // The info line yields to the controls and to the width slider.
        AnimatedVisibility(
            cfg.showInfo && !controls.value && !widthAdjust.value,
            Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            AutoPagingReaderInfo(dual, bookSourceOrdinal, bookCurrent, bookSources, bookUnits, background, foreground, autoPagingRemaining, cfg.autoPagingDuration, autoPaging)
        }
        AnimatedVisibility(widthAdjust.value, Modifier.align(Alignment.BottomCenter), enter = fadeIn(), exit = fadeOut()) {
            WebtoonWidthAdjustContent(foreground, config, model, comic, widthDragging, widthRevision)
        }
        AnimatedVisibility(
            controls.value,
            Modifier.align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it },
        ) {
            ReaderToolbar(background, onClose, foreground, comic, exporting)
        }
        AnimatedVisibility(
            controls.value,
            Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            ReaderSettingsPanel(
                DpSize(maxWidth, maxHeight), background, settingArea, foreground, config, model, comic, autoPaging,
                controls, siblings, displayedSources, displayedUnits, onComic, bookCurrent, bookUnits, graph, jump,
                widthAdjust, widthRevision,
            )
        }

        // The page menu; a save waiting for the storage permission resumes once it is granted.
        val imageActions = remember(context) { PageImageActions(context, graph.files) }
        // The pending id is cleared whatever the result; a denial saves nothing.
        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val id = pendingSave.value
            pendingSave.value = null
            // The page is searched in the current units and their source pages, so a page no
            // longer in the layout is not saved.
            val page = units.value.flatMap { listOf(it.page) + it.sources }.firstOrNull { it.id == id }
            if (granted && page != null) saveImage(scope, imageActions, graph, page)
        }
        IosPresentation(imageMenu.value) { page ->
            // The bookmark goes to the source page of the unit on screen.
            ReaderPageMenu(imageMenu, graph, imageActions, pendingSave, permission, scope, context, page) {
                displayedUnits.getOrNull(current.intValue)?.let { displayedSources.getOrNull(it.ordinals.first()) }
                    ?.let { model.bookmark(it.id) }
            }
        }
        // Unit stands in as non-null content, so the export sheet shows exactly while exporting is
        // true.
        IosPresentation(if (exporting.value) Unit else null) { ExportSheetContent(graph, comic, exporting) }
    }
}
