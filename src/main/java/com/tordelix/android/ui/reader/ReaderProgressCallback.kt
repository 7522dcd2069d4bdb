package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Captures the reader state once so one stable (Int) -> Unit instance can be handed out as a
 * callback; each call forwards its Int, last, to readerProgress with these captured values.
 */
internal class ReaderProgressCallback(
    private val scope: CoroutineScope,
    private val displayedUnits: List<ReaderUnit>,
    private val displayedSources: List<Page>,
    private val units: MutableState<List<ReaderUnit>>,
    private val current: MutableIntState,
    private val sourcePageId: MutableState<String?>,
    private val sourceOffset: MutableDoubleState,
    private val model: ReaderViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) = readerProgress(scope, displayedUnits, displayedSources, units, current, sourcePageId, sourceOffset, model, index)
}

/**
 * Reports that the unit at [index] of the shown layout is on screen: [current], the anchor page and
 * its offset follow it, and the model records the position within the unit's book. A report from a
 * finished scope, from a layout since replaced or for an index outside it changes nothing.
 */
internal fun readerProgress(
    scope: CoroutineScope,
    displayedUnits: List<ReaderUnit>,
    displayedSources: List<Page>,
    units: MutableState<List<ReaderUnit>>,
    current: MutableIntState,
    sourcePageId: MutableState<String?>,
    sourceOffset: MutableDoubleState,
    model: ReaderViewModel,
    index: Int,
) {
    if (!scope.isActive || units.value !== displayedUnits) return
    val unit = displayedUnits.getOrNull(index) ?: return
    val source = displayedSources.getOrNull(unit.ordinals.first()) ?: return
    current.intValue = index
    sourcePageId.value = source.id
    sourceOffset.doubleValue = unit.page.sourceStart ?: 0.0
    recordUnit(model, displayedSources, unit)
}

/**
 * Saves [unit] as the reading position of its book: the ordinal of its first source page within
 * that book, with the unit's page for the split offset.
 */
internal fun recordUnit(model: ReaderViewModel, displayedSources: List<Page>, unit: ReaderUnit) {
    val ordinal = unit.ordinals.first()
    val source = displayedSources.getOrNull(ordinal) ?: return
    model.progress(ordinal - displayedSources.indexOfFirst { it.comicId == source.comicId }, unit.page)
}
