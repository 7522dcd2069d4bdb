/*
 * Wraps the shared tap handler as a (Float) -> Unit tap callback bound to the reader's state
 * holders.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * It keeps the state holders, not their values, so tap sees whatever they hold when the tap
 * happens.
 */
private class ReaderTapFunction1(
    private val pages: List<Page>,
    private val controls: MutableState<Boolean>,
    private val settingArea: MutableIntState,
    private val autoPaging: MutableState<Boolean>,
    private val config: MutableState<ReaderConfig>,
    private val current: MutableIntState,
    private val jump: MutableState<Int?>,
) : (Float) -> Unit {
    override fun invoke(position: Float) {
        // The position goes to tap unchanged, and tap does all the handling.
        tap(pages, controls, settingArea, autoPaging, config, current, jump, position)
    }
}
