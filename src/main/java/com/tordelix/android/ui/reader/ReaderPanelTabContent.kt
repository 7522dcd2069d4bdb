package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import kotlin.collections.IndexedValue

// Area 0 shows the sibling strip, the page strip and the slider; any other area shows the buttons.
@Composable
internal fun AnimatedContentScope.ReaderPanelTabContent(
    background: Color,
    foreground: Color,
    config: MutableState<ReaderConfig>,
    model: ReaderViewModel,
    comic: Comic,
    autoPaging: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    siblings: List<Comic>,
    sourcePages: List<Page>,
    displayedUnits: List<ReaderUnit>,
    onComic: (String) -> Unit,
    bookCurrent: Int,
    bookUnits: List<IndexedValue<ReaderUnit>>,
    graph: AppGraph,
    jump: MutableState<Int?>,
    widthAdjust: MutableState<Boolean>,
    widthRevision: MutableIntState,
    area: Int,
) {
    if (area == 0) {
        Column {
            val siblingsState = rememberLazyListState()
            // The sibling ids are part of the key, so the strip re-centres when the list
            // changes as well as when the comic does. If the current comic is not in the list,
            // no scroll happens.
            LaunchedEffect(comic.id, siblings.map { it.id }) {
                ComicTabScroll(siblings, siblingsState, comic).run()
            }
            // When there are no siblings the row is skipped, but its scroll state and effect
            // are still created.
            if (siblings.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(34.dp),
                    state = siblingsState,
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    reverseLayout = config.value.orientation == 1,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // LazyRow keys must be unique, so sibling ids must not repeat.
                    items(siblings.size, key = { siblings[it].id }) { index ->
                        val sibling = siblings[index]
                        Box(
                            modifier = Modifier
                                .size(width = 34.dp, height = 34.dp)
                                .background(
                                    if (sibling.id == comic.id) foreground else background,
                                    RoundedCornerShape(6.dp)
                                )
                                .clickable {
                                    // Tapping the comic already open does nothing. Otherwise
                                    // auto-paging stops and controls hide before onComic
                                    // switches comics.
                                    if (sibling.id != comic.id) {
                                        autoPaging.value = false
                                        controls.value = false
                                        onComic(sibling.id)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = siblingTabNumber(
                                    sourcePages,
                                    displayedUnits,
                                    sibling,
                                    siblings
                                ).toString(),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (sibling.id == comic.id) background else foreground
                            )
                        }
                    }
                }
            }
            val listState = rememberLazyListState()
            val density = LocalDensity.current
            // bookCurrent is the item position in this row, and the strip centres it.
            LaunchedEffect(comic.id, bookCurrent) {
                if (bookCurrent >= 0) ThumbnailScroll(listState, bookCurrent, density).run()
            }
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 144.dp, max = 200.dp)
                    .background(Brush.verticalGradient(listOf(background.copy(alpha = 0f), background))),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                reverseLayout = config.value.orientation == 1,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Page ids serve as keys, so no page may appear in two units.
                items(bookUnits.size, key = { bookUnits[it].value.page.id }) { index ->
                    val (unitIndex, unit) = bookUnits[index]
                    Column(
                        modifier = Modifier
                            .width(84.dp)
                            .clickable {
                                // unitIndex is the unit's index in the full unit list, which
                                // may differ from its position in this row.
                                jump.value = unitIndex
                                autoPaging.value = false
                                controls.value = false
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(84.dp, 120.dp)
                                .background(Color(0x1A1A1030.toInt()), RoundedCornerShape(6.dp))
                                .border(2.dp, if (bookCurrent == index) Color(0xFFCC7AFF) else Color.Transparent, RoundedCornerShape(6.dp))
                        ) {
                            // A spread keeps its two pages in sources, the left one first.
                            if (unit.sources.size != 2) {
                                ReaderImage(
                                    page = unit.page,
                                    imageLoader = graph.imageLoader,
                                    files = graph.files,
                                    modifier = Modifier.size(82.dp, 118.dp).clip(RoundedCornerShape(4.dp))
                                )
                            } else {
                                // The right page comes first, so it takes the start side of
                                // the row. Two 40dp halves plus the 1dp gap fill 81 of the
                                // 82dp.
                                Row(modifier = Modifier.size(82.dp, 118.dp), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                    ReaderImage(
                                        page = unit.sources[1],
                                        imageLoader = graph.imageLoader,
                                        files = graph.files,
                                        modifier = Modifier.width(40.dp).fillMaxHeight()
                                    )
                                    ReaderImage(
                                        page = unit.sources[0],
                                        imageLoader = graph.imageLoader,
                                        files = graph.files,
                                        modifier = Modifier.width(40.dp).fillMaxHeight()
                                    )
                                }
                            }
                        }
                        // Unit numbers are shown one-based within the book, matching the slider's
                        // "1" start label.
                        Text(
                            text = "${index + 1}",
                            fontSize = 12.sp,
                            color = if (bookCurrent == index) Color(0xFFCC7AFF) else foreground
                        )
                    }
                }
            }
            // With a single unit, sliderMax is 0; with none, it is -1. Either way the slider
            // max is forced up to 1 so its range never collapses.
            val sliderMax = bookUnits.size - 1
            // Slider values are truncated, so 3.7 picks position 3. getOrNull skips positions
            // past the end, such as 1 when only one unit exists, but auto-paging still stops.
            // The jump stores the unit's own index, not its slider position.
            ReaderSlider(
                value = bookCurrent.toFloat(),
                max = sliderMax.coerceAtLeast(1).toFloat(),
                onChange = {
                    bookUnits.getOrNull(it.toInt())?.let { (idx) -> jump.value = idx }
                    autoPaging.value = false
                },
                left = "1",
                right = bookUnits.size.toString(),
                rtl = config.value.orientation == 1,
                background = background,
                foreground = foreground
            )
        }
    } else {
        // Starting auto-paging hides the controls, while stopping it leaves them open. The webtoon
        // width action saves the webtoon layout through setConfig, then raises the width-adjust
        // flag. It also bumps the revision counter, so the value changes even if the flag was
        // already true.
        ReaderButtons(
            config = config.value,
            background = background,
            foreground = foreground,
            autoPaging = autoPaging.value,
            onConfig = ReaderConfigSetter(model, comic, config),
            onAutoPaging = {
                autoPaging.value = !autoPaging.value
                if (autoPaging.value) {
                    controls.value = false
                }
            },
            onWebtoonWidth = {
                // The width bar belongs to continuous scrolling from top to bottom.
                val next = config.value.copy(pageMode = 1, orientation = 2)
                setConfig(model, comic, config, next)
                controls.value = false
                widthAdjust.value = true
                widthRevision.value += 1
            }
        )
    }
}

/**
 * The number shown on a sibling's tab: its one-based place among the siblings in reading order.
 */
internal fun siblingTabNumber(
    sourcePages: List<Page>,
    displayedUnits: List<ReaderUnit>,
    sibling: Comic,
    siblings: List<Comic>,
): Int = siblings.indexOfFirst { it.id == sibling.id } + 1

/**
 * The sibling strip's first scroll, which ComicTabScroll replaces: it scrolls the tab to the start
 * edge instead of centring it.
 */
private suspend fun scrollToSiblingTab(siblings: List<Comic>, comic: Comic, siblingsState: LazyListState) {
    val target = siblings.indexOfFirst { it.id == comic.id }
    if (target >= 0) siblingsState.animateScrollToItem(target)
}

/**
 * The thumbnail strip's first scroll, which ThumbnailScroll replaces: it scrolls only when the
 * current thumbnail is off screen and stops it 60dp in from the start edge.
 */
private suspend fun scrollToThumbnail(listState: LazyListState, bookCurrent: Int, density: Density) {
    // first counts from the second visible item and last is the index of the last
    // visible item, so current positions on either edge, often clipped, count as
    // off-screen. With no visible items, last equals first, the range is empty and
    // the row always scrolls.
    val first = listState.firstVisibleItemIndex + 1
    val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: first
    if (bookCurrent !in first until last) {
        // The negative offset stops the target 60dp in from the start edge instead
        // of flush against it. bookCurrent is used directly as an item position in
        // this row, and values below zero are clamped to the first item.
        val offset = with(density) { 60.dp.roundToPx() }
        listState.animateScrollToItem(bookCurrent.coerceAtLeast(0), -offset)
    }
}
