/*
 * Turns pinch and drag gestures into zoom and offset for the cover crop, writing both into state
 * owned by the caller.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

class CoverCropGestureHandler(
    private val zoomState: MutableFloatState,
    private val offsetState: MutableState<Offset>,
) {
    suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            zoomState.floatValue = (zoomState.floatValue * zoom).coerceIn(1f, 5f)
            offsetState.value += pan
        }
    }
}
