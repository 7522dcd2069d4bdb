/*
 * Shows comic pages in a CurlPageView hosted inside Compose. On each recomposition the update
 * block passes it the resolved images, the current index, orientation, background colour, pending
 * jump and callbacks. Progress, taps, long presses and finished jumps flow back to the caller.
 * When the reader is hidden or the lifecycle pauses, any running turn is cancelled and a pending
 * jump is reported as finished, so the caller is not left waiting.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.LocalAppLanguage
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * onLongPressAt defaults to passing only the index on to onLongPress and ignores the position.
 */
@Composable
fun CurlReader(
    graph: AppGraph,
    pages: List<Page>,
    current: Int,
    config: ReaderConfig,
    background: Color,
    jump: Int?,
    presented: Boolean,
    onProgress: (Int) -> Unit,
    onJumpFinished: (Int) -> Unit,
    onTap: (Float) -> Unit,
    onInteraction: () -> Unit,
    onLongPress: (Int) -> Unit = {},
    onLongPressAt: (Int, Float) -> Unit = { index, _ -> onLongPress(index) },
    dual: Boolean = false,
) {
    // The image list is rebuilt only when pages changes, so configure gets the same list on other
    // recompositions; each page path is resolved through graph.files.
    val images = remember(pages) { pages.map { CurlPageView.Image(it.id, graph.files.resolve(it.path)) } }
    val language = LocalAppLanguage.current
    // Holds the instance made by factory so the effects and accessibility actions can reach it; it
    // is null until factory runs, hence the safe calls.
    var view by remember { mutableStateOf<CurlPageView?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the long-lived observer and effect read the newest jump and
    // callback without being restarted.
    val latestJump by rememberUpdatedState(jump)
    val latestJumpFinished by rememberUpdatedState(onJumpFinished)
    // Once the reader is hidden, stop any running turn and settle a pending jump.
    LaunchedEffect(presented) {
        // Also runs on first composition, so a reader that starts hidden with jump = 7 reports
        // onJumpFinished(7) at once.
        if (!presented) {
            view?.cancelTurn()
            latestJump?.let(latestJumpFinished)
        }
    }
    // The observer is re-registered if the lifecycle owner changes and is removed on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                view?.cancelTurn()
                latestJump?.let(latestJumpFinished)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    AndroidView(
        factory = { context -> CurlPageView(context).also { view = it } },
        modifier = Modifier
            .fillMaxSize()
            .testTag("curl-reader")
            .semantics {
                contentDescription = language.text("漫画页")
                // current is zero-based, so index 0 of 12 pages reads "1 / 12".
                stateDescription = "${current + 1} / ${pages.size}"
                onClick { onTap(0.5f); true }
                onLongClick { onLongPress(current); true }
                customActions = listOf(
                    CustomAccessibilityAction(language.text("上一页")) {
                        // On the first page this requests page 0 again, because coerceAtLeast
                        // keeps the index at zero or above.
                        onInteraction(); view?.requestTurn((current - 1).coerceAtLeast(0), config.animated); true
                    },
                    CustomAccessibilityAction(language.text("下一页")) {
                        onInteraction(); view?.requestTurn((current + 1).coerceAtMost(pages.lastIndex), config.animated); true
                    },
                )
            },
        update = {
            it.dual = dual
            it.onLongPress = onLongPress
            it.onLongPressPosition = onLongPressAt
            it.onError = { message -> ToastManager.show(message, ToastKind.ERROR) }
            it.onProgress = onProgress
            it.onTap = onTap
            it.onInteraction = onInteraction
            it.onRequestFinished = onJumpFinished
            it.errorText = language.text("无法读取漫画页")
            it.configure(images, current, config.orientation, background.toArgb(), jump, config.animated)
        },
        onRelease = { it.release() },
    )
}
