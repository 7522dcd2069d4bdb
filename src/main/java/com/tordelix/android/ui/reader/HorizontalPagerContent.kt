package com.tordelix.android.ui.reader

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * One page of the horizontal or vertical pager: ZoomablePage, a tap goes to [readerTap], a long
 * press opens the image menu. Called for each pager page; index must be a valid position in pages,
 * or pages[index] throws.
 */
@Composable
internal fun PagerScope.HorizontalPagerContent(
    graph: AppGraph,
    pages: List<Page>,
    controls: MutableState<Boolean>,
    settingArea: MutableIntState,
    autoPaging: MutableState<Boolean>,
    config: MutableState<ReaderConfig>,
    current: MutableIntState,
    units: MutableState<List<ReaderUnit>>,
    viewportBounds: MutableState<Rect>,
    jump: MutableState<Int?>,
    imageMenu: MutableState<Page?>,
    index: Int,
) {
    // Taps go to readerTap together with the shared reader state through ReaderTapHandler; the
    // long press opens the menu for pages[index].
    ZoomablePage(
        graph = graph,
        page = pages[index],
        viewport = readViewport(viewportBounds),
        onTap = ReaderTapHandler(pages, controls, settingArea, autoPaging, config, current, jump),
        onLongPress = ShowImageMenuAction(units, autoPaging, jump, imageMenu, pages[index]),
    )
}
