package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * Wraps the reader state so a tap is a plain (Float) -> Unit. Each tap passes its x position and
 * that state to readerTap.
 */
private class ReaderTapHandler(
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
