/*
 * Holds the reader's shared state in a class, so each vertical pager page can be drawn by calling
 * Content with only its index. Taps and long presses on a page feed back into that same state
 * through tap and showImageMenu.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

/** One page of the vertical pager: a ZoomablePage whose taps go to [tap] and whose long press opens the image menu. */
internal class VerticalPagerContent(
    private val graph: AppGraph,
    private val pages: List<Page>,
    private val controls: MutableState<Boolean>,
    private val settingArea: MutableIntState,
    private val autoPaging: MutableState<Boolean>,
    private val config: MutableState<ReaderConfig>,
    private val current: MutableIntState,
    private val units: MutableState<List<ReaderUnit>>,
    private val viewportBounds: MutableState<Rect>,
    private val jump: MutableState<Int?>,
    private val imageMenu: MutableState<Page?>,
) {
    /**
     * index must be a valid position in pages, or pages[index] throws when the page is composed.
     */
    @Composable
    fun PagerScope.Content(index: Int) {
        // The long-press lambda reads pages[index] when it runs, so the menu gets the page shown
        // at this position.
        ZoomablePage(
            graph = graph,
            page = pages[index],
            viewport = viewportBounds.value,
            onTap = { p -> tap(pages, controls, settingArea, autoPaging, config, current, jump, p) },
            onLongPress = { showImageMenu(units, autoPaging, jump, imageMenu, pages[index]) },
        )
    }
}
