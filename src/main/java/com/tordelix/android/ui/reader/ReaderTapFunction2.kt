/*
 * Adapts tap to a (Float) -> Unit so one object carries the pages and the reader state into a tap
 * callback.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * Its fields are the holders themselves, so any change made through them, by tap or elsewhere, is
 * shared.
 */
private class ReaderTapFunction2(
    private val pages: List<Page>,
    private val controls: MutableState<Boolean>,
    private val settingArea: MutableIntState,
    private val autoPaging: MutableState<Boolean>,
    private val config: MutableState<ReaderConfig>,
    private val current: MutableIntState,
    private val jump: MutableState<Int?>,
) : (Float) -> Unit {
    override fun invoke(position: Float) {
        // All work is delegated to tap.
        tap(pages, controls, settingArea, autoPaging, config, current, jump, position)
    }
}
