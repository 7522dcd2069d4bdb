package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * Wraps the reader state so a tap is a plain (Float) -> Unit. Each tap passes its x position and
 * that state to readerTap.
 */
internal class ReaderTapHandler(
    private val pages: List<Page>,
    private val controls: MutableState<Boolean>,
    private val settingArea: MutableIntState,
    private val autoPaging: MutableState<Boolean>,
    private val config: MutableState<ReaderConfig>,
    private val current: MutableIntState,
    private val jump: MutableState<Int?>,
) : (Float) -> Unit {
    override fun invoke(tappedX: Float) = readerTap(
        pages,
        controls,
        settingArea,
        autoPaging,
        config,
        current,
        jump,
        tappedX,
    )
}

/**
 * The tap rule every mode shares; x is the tap's horizontal position as a fraction of the viewport.
 * With the controls open, any tap closes them. The middle third opens them on the progress tab.
 * The left third turns back and the right third forward, the other way round right to left; with
 * allTapNext both turn forward. A turn stops auto paging, and the first and last pages turn no
 * further.
 */
internal fun readerTap(
    pages: List<Page>,
    controls: MutableState<Boolean>,
    settingArea: MutableIntState,
    autoPaging: MutableState<Boolean>,
    config: MutableState<ReaderConfig>,
    current: MutableIntState,
    jump: MutableState<Int?>,
    x: Float,
) {
    if (controls.value) {
        controls.value = false
        return
    }
    if (x in 1f / 3f..2f / 3f) {
        settingArea.intValue = 0
        controls.value = true
        return
    }
    val forward = config.value.allTapNext || (x > 2f / 3f) != (config.value.orientation == 1)
    val target = current.intValue + if (forward) 1 else -1
    if (target in pages.indices) {
        autoPaging.value = false
        jump.value = target
    }
}

/** The name the first pager contents and tap functions give the zone rule. */
internal fun tap(
    pages: List<Page>,
    controls: MutableState<Boolean>,
    settingArea: MutableIntState,
    autoPaging: MutableState<Boolean>,
    config: MutableState<ReaderConfig>,
    current: MutableIntState,
    jump: MutableState<Int?>,
    x: Float,
) = readerTap(pages, controls, settingArea, autoPaging, config, current, jump, x)
