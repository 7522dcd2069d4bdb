package com.tordelix.android.ui.reader

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer handler for the webtoon width bar. The current ratio and the callbacks
// are read through State so the latest values are used during a running drag.
internal class WidthDragHandler(
    val currentRatio: State<Float>,
    val latestStart: State<() -> Unit>,
    val latestEnd: State<() -> Unit>,
    val latestChange: State<(Float) -> Unit>,
) {
    suspend fun PointerInputScope.invoke() {
        // Reset at each drag start; the ratio is rebuilt from the start value plus total drag, not
        // accumulated step by step.
        var startRatio = 1f
        var dragX = 0f
        // Example: on a node 1000 px wide with start ratio 0.8, a 300 px drag left gives 0.5,
        // clamped to 0.55. Cancel also calls the end callback.
        detectDragGestures(
            onDragStart = { _ ->
                startRatio = currentRatio.value
                dragX = 0f
                latestStart.value.invoke()
            },
            onDragEnd = {
                latestEnd.value.invoke()
            },
            onDragCancel = {
                latestEnd.value.invoke()
            },
            onDrag = { change, amount ->
                change.consume()
                dragX += amount.x
                val newRatio = (startRatio + dragX / size.width).coerceIn(0.55f, 1f)
                latestChange.value.invoke(newRatio)
            },
        )
    }
}
