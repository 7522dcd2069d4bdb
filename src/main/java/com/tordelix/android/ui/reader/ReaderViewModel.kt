/*
 * Exposes reader state for one comic by combining the comic list with the pages of its nest group,
 * and passes progress, config and bookmark actions to graph.comics while sending telemetry. The
 * page query restarts only when the list of grouped comic ids changes, so other comic-list updates
 * reuse it.
 */
package com.tordelix.android.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.ReadingTelemetry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ReaderViewModel(private val graph: AppGraph, private val id: String) : ViewModel() {
    val reading = ReadingTelemetry(graph.telemetry)
    private val pages = graph.comics.comics.map { books(it).map(Comic::id) }
        .distinctUntilChanged()
        .flatMapLatest { graph.comics.dao.observeReaderPages(it) }
    /**
     * If any comic has applyToAll set, the first such comic's config replaces this comic's own.
     * Pages follow the order from books, and comics without pages add nothing. Until collected,
     * the value is an empty ReaderState.
     */
    val state = combine(graph.comics.comics, pages) { comics, pages ->
        val own = comics.firstOrNull { it.id == id }
        val global = comics.firstOrNull { it.config.applyToAll }
        val groups = pages.groupBy(Page::comicId)
        ReaderState(
            own?.copy(config = if (global != null) global.config else own.config),
            books(comics).flatMap { groups[it.id].orEmpty() },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ReaderState())
    // The comics read together: every comic of the same nest in nest order, or just this one.
    internal fun books(comics: List<Comic>) =
        comics.firstOrNull { it.id == id }?.nestId?.let { nestId ->
            comics.filter { it.nestId == nestId }.sortedWith(nestComicOrder)
        } ?: comics.firstOrNull { it.id == id }?.let(::listOf).orEmpty()
    fun progress(ordinal: Int, page: Page? = null) {
        graph.comics.recordProgress(page?.comicId ?: id, ordinal, page)
        // book is set only when the page belongs to this comic. For another nest comic, the total
        // falls back to counting its loaded pages, so three pages with comicId "b" give 3.
        val book = state.value.comic?.takeIf { it.id == (page?.comicId ?: id) }
        // Telemetry is sent only when a page is given. recordProgress runs either way, using this
        // comic's id when page is null.
        page?.let {
            reading.progress(
                it.comicId,
                it.id,
                ordinal,
                book?.pageCount ?: state.value.pages.count { pg -> pg.comicId == it.comicId },
            )
        }
    }
    fun config(value: ReaderConfig, comicId: String = id) {
        // Compares against the displayed config, which may be the global one. Each changed entry
        // sends one event carrying the new mode and direction. With no comic loaded, nothing is
        // tracked, but the config is still saved.
        state.value.comic?.config?.let {
            mapOf(
                "page_mode" to (it.pageMode != value.pageMode),
                "direction" to (it.orientation != value.orientation),
                "dual_pages" to (it.autoPages != value.autoPages),
                "split_horizontal" to (it.autoSplitHorizontalPages != value.autoSplitHorizontalPages),
                "trim" to (it.borderTrimMode != value.borderTrimMode),
                "webtoon_width" to (it.webtoonContentWidthRatio != value.webtoonContentWidthRatio),
                "animation" to (it.animated != value.animated),
                "auto_interval" to (it.autoPagingDuration != value.autoPagingDuration),
                "background" to (it.background != value.background),
                "tap_next" to (it.allTapNext != value.allTapNext),
                "apply_all" to (it.applyToAll != value.applyToAll),
            ).filterValues { it }.keys.forEach { setting ->
                graph.telemetry.track(
                    Event.READER_SETTING,
                    "setting" to setting,
                    "page_mode" to ReadingTelemetry.modeToken(value.pageMode),
                    "direction" to ReadingTelemetry.directionToken(value.orientation),
                )
            }
        }
        graph.comics.config(comicId, value)
    }
    /**
     * The event is tracked only after the toggle call returns, and it is lost if the scope is
     * cancelled first.
     */
    fun bookmark(pageId: String) { viewModelScope.launch { graph.comics.dao.toggleBookmark(pageId); graph.telemetry.track(Event.READER_ACTION, "action" to "bookmark") } }
}
