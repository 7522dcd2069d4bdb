/*
 * Rebuilds the reader's units from the source pages without losing the reader's place. load runs
 * the processing indicator and takes the anchor from the saved page id and offset. It builds units
 * with ReaderPageLayout.prepare, then writes units, layout sources, the current index and the jump
 * target into the shared state. Errors other than cancellation end in an error toast.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReaderLayoutLoader(
    private val sourcePages: List<Page>,
    private val initialOrdinal: Int,
    private val graph: AppGraph,
    private val dual: Boolean,
    private val background: Color,
    private val processing: MutableState<Boolean>,
    private val sourcePageId: MutableState<String?>,
    private val sourceOffset: MutableDoubleState,
    private val config: MutableState<ReaderConfig>,
    private val units: MutableState<List<ReaderUnit>>,
    private val layoutSources: MutableState<List<Page>>,
    private val current: MutableIntState,
    private val jump: MutableState<Int?>,
) {
    /**
     * The processing flag is only raised after ProcessingIndicator's 150 ms delay, so a quick
     * layout never flashes the indicator.
     */
    suspend fun load(scope: CoroutineScope) {
        // Shows the processing indicator while the layout is being prepared.
        val job = scope.launch { ProcessingIndicator(processing)() }
        try {
            // Falls back to initialOrdinal when no source page carries the saved id.
            val anchorOrdinal = sourcePages.indexOfFirst { it.id == sourcePageId.value }
                .takeIf { it >= 0 } ?: initialOrdinal
            val anchorOffset = sourceOffset.value
            val layout = ReaderPageLayout.prepare(
                graph.files,
                sourcePages,
                config.value,
                dual,
                background == Color.White,
            )
            // Picks the first unit that holds the anchor ordinal and whose end lies past the
            // offset. The 0.000001 margin means an offset of 0.5 with a sourceEnd of 0.5 moves on
            // to the next unit. With no match, index is -1 and becomes 0.
            val index = layout.indexOfFirst {
                anchorOrdinal in it.ordinals &&
                    (it.page.sourceEnd == null || anchorOffset < it.page.sourceEnd!! - 0.000001)
            }.coerceAtLeast(0)
            units.value = layout
            layoutSources.value = sourcePages
            current.intValue = index
            jump.value = index
            // When the saved id is gone or the anchor lies in another unit, the id is reset to the
            // chosen unit's first source page, so the next load anchors there.
            if (sourcePages.none { it.id == sourcePageId.value } || anchorOrdinal !in layout[index].ordinals)
                sourcePageId.value = sourcePages[layout[index].ordinals.first()].id
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of falling into the catch
            // below and showing a failure toast.
            throw cause
        } catch (_: Exception) {
            ToastManager.show("页面处理失败，请重试", ToastKind.ERROR)
        } finally {
            // The indicator is stopped, and awaited, before the flag is cleared, so it cannot set the
            // flag back to true even when the layout ends on another thread.
            withContext(NonCancellable) { job.cancelAndJoin() }
            processing.value = false
        }
    }
}
