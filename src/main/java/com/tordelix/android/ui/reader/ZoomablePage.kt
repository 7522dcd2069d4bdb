/*
 * Shows one page image that can be pinched and panned. The zoom scale and offset live in state
 * tied to the page id and are applied to the image through graphicsLayer. Two pointerInput
 * handlers work on this shared state: ZoomTapHandler for taps and long presses, and an inline loop
 * for pinch and pan. Callbacks and the viewport reach the handler through updated-state holders,
 * so it is built only once per page and haptic source.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import coil3.compose.AsyncImage
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page

/**
 * One page of the pager, fitted to the viewport. Taps, double taps (zoom) and long presses go
 * through [ZoomTapHandler]; pinching zooms between 1 and 5 and a zoomed page pans. Gestures are
 * only taken while zooming, so an unzoomed page leaves swipes to the pager.
 */
@Composable
internal fun ZoomablePage(
    graph: AppGraph,
    page: Page,
    viewport: Rect,
    onTap: (Float) -> Unit,
    onLongPress: () -> Unit,
) {
    // Keyed on page.id, so zoom, pan and the loaded flag reset when the slot shows a different
    // page.
    val scale = remember(page.id) { mutableFloatStateOf(1f) }
    val offset = remember(page.id) { mutableStateOf(Offset.Zero) }
    val loaded = remember(page.id) { mutableStateOf(false) }
    // Not keyed, since the coordinates belong to this layout node whatever page it shows.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val haptic = LocalHapticFeedback.current
    // The handler is remembered per page, so it reads these holders to get the newest tap,
    // long-press and viewport values.
    val latestTap = rememberUpdatedState(onTap)
    val latestLongPress = rememberUpdatedState(onLongPress)
    val latestViewport = rememberUpdatedState(viewport)
    val handler = remember(page.id, haptic) {
        ZoomTapHandler(scale, offset, haptic, loaded, latestLongPress, coordinates, latestTap, latestViewport)
    }
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .onGloballyPositioned { coordinates.value = it }
            .pointerInput(handler) { with(handler) { invoke() } }
            .pointerInput(handler) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the pinch loop start even when the other
                    // handler has already consumed the down.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // A single finger on an unzoomed page is left alone, so the pager can
                        // scroll.
                        if (scale.floatValue > 1f || event.changes.size > 1) {
                            // The zoom is clamped; for example, a scale of 4 times a zoom of 1.5
                            // gives 6, which is held to 5.
                            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
                            // Returning to scale 1 recenters the image; a larger scale adds this
                            // event's pan.
                            offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + event.calculatePan()
                            // Only moved pointers are consumed, so the pager does not also scroll
                            // while zooming.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .testTag("reader-page"),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = graph.files.resolve(page.path),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
            contentScale = ContentScale.Fit,
            onSuccess = { loaded.value = true },
        )
    }
}
