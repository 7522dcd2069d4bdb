/*
 * Reads the window's fold features and keeps content inside the largest part of the window that no
 * fold splits. AdaptiveWindowHost turns the window layout flow into a list of WindowFold values
 * and shares it through LocalWindowFolds. WindowSafePane reads that list, gets its rectangle from
 * usableWindowPane, and places and sizes a clipped box there. It then shares the box size, minus
 * horizontal safe-drawing insets, through LocalPaneSize. currentPaneSize and comicGridMinWidth
 * read that size, so a WindowSafePane outside the host sees no folds and uses its whole area.
 */
package com.tordelix.android.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.flow.map

/**
 * The empty default means panes composed outside AdaptiveWindowHost ignore folds.
 */
private val LocalWindowFolds = staticCompositionLocalOf<List<WindowFold>> { emptyList() }
/**
 * The zero default makes currentPaneSize fall back to the screen size.
 */
private val LocalPaneSize = staticCompositionLocalOf { DpSize.Zero }

/**
 * Starts from the full area, at least 1x1. Each separating or occluding fold that crosses the
 * current pane splits it in two, and the larger side is kept. Folds that touch or miss the pane
 * leave it unchanged. For example, width 2000, height 1000 and a vertical fold from 980 to 1020
 * give two 980x1000 halves, and the left one is kept.
 */
internal fun usableWindowPane(width: Int, height: Int, folds: List<WindowFold>): IntRect {
    var pane = IntRect(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
    for (fold in folds.filter { it.separating || it.occluding }) {
        val bounds = fold.bounds
        val candidates = when {
            // A vertical fold must lie strictly inside the pane horizontally and overlap it
            // vertically, so a fold on the edge never leaves an empty side.
            fold.vertical &&
                bounds.left > pane.left &&
                bounds.right < pane.right &&
                bounds.bottom > pane.top &&
                bounds.top < pane.bottom ->
                listOf(
                    IntRect(pane.left, pane.top, bounds.left, pane.bottom),
                    IntRect(bounds.right, pane.top, pane.right, pane.bottom),
                )
            !fold.vertical &&
                bounds.top > pane.top &&
                bounds.bottom < pane.bottom &&
                bounds.right > pane.left &&
                bounds.left < pane.right ->
                listOf(
                    IntRect(pane.left, pane.top, pane.right, bounds.top),
                    IntRect(pane.left, bounds.bottom, pane.right, pane.bottom),
                )
            else -> emptyList()
        }
        // The area is computed in Long so a large width times height cannot wrap. On equal areas,
        // maxByOrNull keeps the first candidate, which is the left or top side.
        candidates.maxByOrNull { it.width.toLong() * it.height }?.let { pane = it }
    }
    return pane
}

/// Size available to the pane currently being composed, falling back to the screen size.
@Composable
fun currentPaneSize(): DpSize {
    val local = LocalPaneSize.current
    // Both sides must be positive. A pane with only one known side still uses the screen size.
    if (local.width > 0.dp && local.height > 0.dp) return local
    val configuration = LocalConfiguration.current
    return DpSize(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
}

/**
 * Panes narrower than 360 dp get 128 dp grid cells, and wider ones get 150 dp cells.
 */
@Composable
fun comicGridMinWidth(): Dp =
    if (currentPaneSize().width < 360.dp) 128.dp else 150.dp

/// Hosts the app content inside the largest window segment not split by a fold.
@Composable
fun AdaptiveWindowHost(
    activity: ComponentActivity,
    background: Color = IosPalette.background,
    content: @Composable () -> Unit,
) {
    // Keyed on the activity, so the flow is built once per activity rather than on each
    // recomposition. Until the first layout info arrives, the fold list is empty.
    val folds by remember(activity) {
        WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).map { info ->
            info.displayFeatures.filterIsInstance<FoldingFeature>().map { feature ->
                WindowFold(
                    bounds = IntRect(
                        feature.bounds.left,
                        feature.bounds.top,
                        feature.bounds.right,
                        feature.bounds.bottom,
                    ),
                    vertical = feature.orientation == FoldingFeature.Orientation.VERTICAL,
                    separating = feature.isSeparating,
                    occluding = feature.occlusionType == FoldingFeature.OcclusionType.FULL,
                )
            }
        }
    }.collectAsStateWithLifecycle(initialValue = emptyList())

    Box(Modifier.fillMaxSize().background(background)) {
        CompositionLocalProvider(LocalWindowFolds provides folds) {
            WindowSafePane(tag = "app-safe-pane") { content() }
        }
    }
}

/// Confines content to the usable pane of the window, applying horizontal safe-drawing insets.
@Composable
fun WindowSafePane(
    tag: String = "modal-safe-pane",
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val folds = LocalWindowFolds.current
        // The pane is recomputed only when the pixel constraints or the fold list change.
        val pane = remember(constraints.maxWidth, constraints.maxHeight, folds) {
            usableWindowPane(constraints.maxWidth, constraints.maxHeight, folds)
        }
        val density = LocalDensity.current
        // This is the pixel space outside the pane, in dp. Consuming it stops insets that fall
        // there from padding the pane again.
        val outsidePane = PaddingValues.Absolute(
            left = with(density) { pane.left.toDp() },
            top = with(density) { pane.top.toDp() },
            right = with(density) { (constraints.maxWidth - pane.right).toDp() },
            bottom = with(density) { (constraints.maxHeight - pane.bottom).toDp() },
        )
        val systemInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
        val layoutDirection = LocalLayoutDirection.current
        // Only the part of each horizontal inset that reaches into the pane reduces its width.
        val consumedLeft = (
            systemInsets.getLeft(density, layoutDirection) -
                pane.left
            ).coerceAtLeast(0)
        // For example, a 48 px right inset with the pane ending at 1000 of 2000 px leaves 1000 px
        // outside the pane, so 48 - 1000 coerces to 0 and no width is lost.
        val consumedRight = (
            systemInsets.getRight(density, layoutDirection) -
                (constraints.maxWidth - pane.right)
            ).coerceAtLeast(0)
        // Only the width loses insets, because only horizontal sides are applied. It is clamped to
        // 1 px so it never reaches zero and trips the screen fallback.
        val innerPaneSize = DpSize(
            width = with(density) {
                (pane.width - consumedLeft - consumedRight).coerceAtLeast(1).toDp()
            },
            height = with(density) { pane.height.toDp() },
        )
        // absoluteOffset keeps the physical left and top from usableWindowPane, so right-to-left
        // layout does not mirror the pane.
        Box(
            Modifier
                .absoluteOffset { IntOffset(pane.left, pane.top) }
                .size(density.run { pane.width.toDp() }, density.run { pane.height.toDp() })
                .consumeWindowInsets(outsidePane)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .clipToBounds()
                .testTag(tag),
        ) {
            // Nested composables see the inner size, so comicGridMinWidth reacts to the pane
            // rather than the screen.
            CompositionLocalProvider(LocalPaneSize provides innerPaneSize) {
                content()
            }
        }
    }
}
