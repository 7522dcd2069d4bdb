package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page

/**
 * Fixes one page so showImageMenu can be passed as a no-argument callback.
 */
private class ShowImageMenuAction(
    private val units: MutableState<List<ReaderUnit>>,
    private val autoPaging: MutableState<Boolean>,
    private val jump: MutableState<Int?>,
    private val imageMenu: MutableState<Page?>,
    private val page: Page,
) : () -> Unit {
    override fun invoke() {
        showImageMenu(units, autoPaging, jump, imageMenu, page)
    }
}
