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
 * One page of either pager: a ZoomablePage whose taps go to [tap] and whose long press opens the
 * image menu.
 * Called for each pager page. index must be a valid position in pages, or pages[index] throws.
 */
@Composable
internal fun PagerScope.PagerPageContent(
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
    // Taps go to tap together with the shared reader state. The long-press handler reads
    // pages[index] from this instance's list when the press happens.
    ZoomablePage(
        graph = graph,
        page = pages[index],
        viewport = viewportBounds.value,
        onTap = { p -> tap(pages, controls, settingArea, autoPaging, config, current, jump, p) },
        onLongPress = { showImageMenu(units, autoPaging, jump, imageMenu, pages[index]) },
    )
}
