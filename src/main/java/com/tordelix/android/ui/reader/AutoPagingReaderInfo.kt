package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.tordelix.android.comicmanager.models.Page
import kotlin.collections.IndexedValue

internal class AutoPagingReaderInfo(
    private val dual: Boolean,
    private val bookSourceOrdinal: Int,
    private val bookCurrent: Int,
    private val bookSources: List<Page>,
    private val bookUnits: List<IndexedValue<ReaderUnit>>,
    private val background: Color,
    private val foreground: Color,
    private val autoPagingRemaining: MutableFloatState,
    private val autoPagingDuration: Float,
    private val autoPaging: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Dual mode counts position and total in source pages; otherwise it counts displayed
        // units.
        val current = if (dual) bookSourceOrdinal else bookCurrent
        var defaultScope = current
        val pageCount = if (dual) bookSources.size else bookUnits.size
        // Turns the zero-based index into the one-based number shown, so index 0 displays as 1.
        defaultScope = defaultScope + 1
        val progress: (() -> Float)? =
            if (autoPaging.value) {
                val remaining = autoPagingRemaining
                val duration = autoPagingDuration
                // The lambda reads floatValue only when called, so ticks don't recompose this; 1.5
                // remaining of 3.0 gives 0.5.
                remember(remaining, duration) { { remaining.floatValue / duration } }
            } else {
                // No progress lambda while auto paging is off.
                null
            }
        ReaderInfo(defaultScope, pageCount, background, foreground, progress)
    }
}
