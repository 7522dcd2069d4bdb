package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page

/**
 * Jump to [book]'s persisted reading position. Scrolls to the first displayed unit that holds the
 * saved page and whose `sourceEnd` lies past the saved offset (`readingSourceOffset`, falling back
 * to the page's `sourceStart`).
 */
internal class BookPositionJump(
    private val book: Comic,
    private val comic: Comic,
    private val sourcePages: List<Page>,
    private val displayedUnits: List<ReaderUnit>,
    private val onComic: (String) -> Unit,
    private val jumpState: MutableState<Int?>,
    private val autoPagingState: MutableState<Boolean>,
    private val controlsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only auto-jump when switching to another comic; the same book keeps its scroll position.
        if (book.id == comic.id) return
        val bookPages = sourcePages.filter { it.comicId == book.id }
        // An out-of-range lastReadPageIndex falls back to the book's first page. With no pages,
        // lastOrdinal becomes -1 and no unit matches.
        val lastPage = bookPages.getOrNull(book.lastReadPageIndex) ?: bookPages.firstOrNull()
        val lastOrdinal = sourcePages.indexOfFirst { it.id == lastPage?.id }
        val offset = book.readingSourceOffset ?: lastPage?.sourceStart ?: 0.0
        // The 1e-6 margin means an offset equal to sourceEnd picks the following unit instead.
        val target = displayedUnits.indexOfFirst { unit ->
            unit.ordinals.contains(lastOrdinal) && (unit.page.sourceEnd == null || offset < unit.page.sourceEnd - 1e-6)
        }
        // With no matching unit, no state changes and onComic is not called.
        if (target >= 0) {
            jumpState.value = target
            autoPagingState.value = false
            controlsState.value = false
            onComic(book.id)
        }
    }
}
