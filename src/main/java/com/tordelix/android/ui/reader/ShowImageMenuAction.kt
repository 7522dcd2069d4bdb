package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Page

/**
 * Fixes one page so showImageMenu can be passed as a no-argument callback.
 */
internal class ShowImageMenuAction(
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

/**
 * Opens the page menu for a page of the current layout: auto paging stops and a pending jump is
 * dropped, so the page under the menu stays. A trimmed page offers its untrimmed source; split
 * halves and spreads offer the image shown.
 */
internal fun showImageMenu(
    units: MutableState<List<ReaderUnit>>,
    autoPaging: MutableState<Boolean>,
    jump: MutableState<Int?>,
    imageMenu: MutableState<Page?>,
    page: Page,
) {
    val unit = units.value.firstOrNull { it.page.id == page.id } ?: return
    autoPaging.value = false
    jump.value = null
    imageMenu.value = unit.sources.singleOrNull() ?: page
}
