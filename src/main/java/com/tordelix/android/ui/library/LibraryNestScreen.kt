/*
 * Lays out the library's comics as cover cards inside a constrained box, either as a tilted
 * landscape carousel or as a fanned stack. Card positions, angles and scales are animated toward
 * targets derived from the selected index. The shared drag axis shifts the cards in pixels: every
 * card in landscape, and only the card whose id matches the dragged id in the stack. Both branches
 * publish a drag threshold to the caller after each composition.
 */
package com.tordelix.android.ui.library

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.IosMotionAxis
import com.tordelix.android.ui.iosCombinedClick
import kotlin.math.abs

/**
 * Landscape shows every comic in a tilted horizontal carousel; otherwise up to
 * five comics are fanned out as a stack starting at the selected one.
 */
@Composable
internal fun BoxWithConstraintsScope.LibraryNestScreen(
    graph: AppGraph,
    comics: List<Comic>,
    density: Density,
    cardThreshold: MutableState<Dp>,
    drag: IosMotionAxis,
    selectedIndex: MutableIntState,
    draggedComic: MutableState<String?>,
    landscape: Boolean,
    onRead: (String) -> Unit,
    onComicMenu: (Comic) -> Unit,
) {
    if (landscape) {
        // Card width follows from 70% of the available height by a fixed ratio, and neighbours sit
        // 1.3 card widths apart.
        val centerCardHeight = maxHeight * 0.70f
        val cardWidth = centerCardHeight * 0.7058824f
        val step = cardWidth * 1.3f
        // Written in SideEffect so the shared state changes after composition, not during it.
        SideEffect { cardThreshold.value = cardWidth * 0.3f }
        comics.forEachIndexed { index, comic ->
            val offset = index - selectedIndex.intValue
            val distance = abs((offset * step).value)
            // Scale is 1.2 at the centre and drops 0.4 per 300 dp, never below 1; a card 150 dp or
            // more away stays at 1.0.
            val targetScale = (1.2f - (distance / 300f) * 0.4f).coerceAtLeast(1f)
            val scale by animateFloatAsState(
                targetValue = targetScale,
                animationSpec = IosMotion.cards(),
                label = "landscapeScale",
            )
            val targetX by animateFloatAsState(
                targetValue = (offset * step).value,
                animationSpec = IosMotion.cards(),
                label = "landscapeOffset",
            )
            Box(
                Modifier
                    .width(cardWidth)
                    .align(Alignment.Center)
                    .testTag("collection-landscape-${comic.id}")
                    .graphicsLayer {
                        // The animated offset is in dp and converted to pixels, then the raw drag
                        // position is added as pixels.
                        translationX = with(density) { targetX.dp.toPx() } + drag.position
                        rotationZ = 10f
                        scaleX = scale
                        scaleY = scale
                    }
                    .iosCombinedClick(
                        onClick = { onRead(comic.id) },
                        onLongClick = { onComicMenu(comic) },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                ComicCover(graph, comic, interactive = true)
            }
        }
        // Ends here so the stack layout below is not also drawn.
        return
    }

    // Takes the narrower of a width-based size and one fitted to the height minus 96 dp, which is
    // clamped to at least 1 dp.
    val cardWidth = minOf(maxWidth * 0.7058824f * 0.90f, (maxHeight - 96.dp).coerceAtLeast(1.dp) * 0.7058824f)
    SideEffect { cardThreshold.value = 100.dp }
    val visibleCount = minOf(comics.size, 5)
    val stackWidth = cardWidth + ((visibleCount - 1) * (maxWidth * 0.05f))
    // With maxWidth 400 dp, a card 200 dp wide and five cards, stackWidth is 280 and the start is
    // -60 dp.
    val centeredStart = -(maxWidth - stackWidth) / 2f
    // Stacks of two or three cards are nudged right by a fraction of the width; a single card gets
    // no offset.
    val stackStart = when (visibleCount) {
        1 -> 0.dp
        2 -> centeredStart + maxWidth * 0.15f
        3 -> centeredStart + maxWidth * 0.10f
        else -> centeredStart
    }
    // Ranks run from back to front; an empty list gives no iterations.
    for (rank in visibleCount - 1 downTo 0) {
        // Wraps past the end, so with seven comics and selection 5, rank 3 shows comic 1.
        val comicIndex = ((selectedIndex.intValue.coerceIn(comics.indices) + rank) % comics.size)
        // Keying by id lets each card keep its animation state when the selection moves it to
        // another rank.
        key(comics[comicIndex].id) {
            val targetX by animateFloatAsState((stackStart + rank * (maxWidth * 0.05f)).value, IosMotion.cards(), label = "cardX")
            val targetY by animateFloatAsState(76f - (rank * 2f), IosMotion.cards(), label = "cardY")
            val targetRotation by animateFloatAsState(rank * 10f, IosMotion.cards(), label = "cardAngle")
            val dragging = comics[comicIndex].id == draggedComic.value
            Box(
                Modifier
                    .width(cardWidth)
                    .zIndex((visibleCount - rank).toFloat())
                    .testTag("collection-card-${comics[comicIndex].id}")
                    .graphicsLayer {
                        translationX = with(density) { targetX.dp.toPx() } + if (dragging) drag.position else 0f
                        translationY = with(density) { targetY.dp.toPx() }
                        // The dragged card tilts a further 10 degrees for every card width it is
                        // dragged.
                        rotationZ = targetRotation + if (dragging) (drag.position / with(density) { cardWidth.toPx() } * 10) else 0f
                        shadowElevation = with(density) { (cardWidth * 0.03f).toPx() }
                    }
                    .iosCombinedClick(
                        onClick = { onRead(comics[comicIndex].id) },
                        onLongClick = { onComicMenu(comics[comicIndex]) },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                ComicCover(graph, comics[comicIndex], interactive = true)
            }
        }
    }
}
