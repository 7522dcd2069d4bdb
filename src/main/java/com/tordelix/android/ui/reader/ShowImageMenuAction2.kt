/*
 * Binds showImageMenu to one page and the reader's state holders as a () -> Unit.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page

private class ShowImageMenuAction2(
    private val units: MutableState<List<ReaderUnit>>,
    private val autoPaging: MutableState<Boolean>,
    private val jump: MutableState<Int?>,
    private val imageMenu: MutableState<Page?>,
    private val page: Page,
) : () -> Unit {
    override fun invoke() {
        // If the page isn't in the current units, showImageMenu returns before changing anything.
        showImageMenu(units, autoPaging, jump, imageMenu, page)
    }
}
