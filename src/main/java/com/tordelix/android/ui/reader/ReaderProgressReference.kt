package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Page
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the reader state once so one stable (Int) -> Unit instance can be handed out as a
 * callback; each call forwards its Int, last, to readerContentProgress with these captured values.
 */
internal class ReaderProgressReference(
    private val scope: CoroutineScope,
    private val displayedUnits: List<ReaderUnit>,
    private val displayedSources: List<Page>,
    private val units: MutableState<List<ReaderUnit>>,
    private val current: MutableIntState,
    private val sourcePageId: MutableState<String?>,
    private val sourceOffset: MutableDoubleState,
    private val model: ReaderViewModel,
) : (Int) -> Unit {
    override fun invoke(p1: Int) = readerContentProgress(scope, displayedUnits, displayedSources, units, current, sourcePageId, sourceOffset, model, p1)
}
