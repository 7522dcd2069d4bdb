package com.tordelix.android.ui.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

// Pointer handler for double tap (toggle zoom), long press (only once the page is
// loaded) and tap. A tap is reported as a horizontal ratio within the viewport,
// falling back to the ratio within this node when no attached coordinates are known.
internal class ZoomTapHandler(
    val scale: MutableFloatState,
    val offset: MutableState<Offset>,
    val haptic: HapticFeedback,
    val loaded: MutableState<Boolean>,
    val latestLongPress: State<() -> Unit>,
    val coordinates: MutableState<LayoutCoordinates?>,
    val latestTap: State<(Float) -> Unit>,
    val viewport: State<Rect>,
) {
    suspend fun PointerInputScope.invoke() {
        // Double tap returns any scale above 1 to 1, otherwise sets 2.5, and zeroes the offset so
        // no pan remains. Tap example: with the viewport spanning 100 to 500 in root, a tap at
        // root x 300 gives 0.5.
        detectTapGestures(
            onDoubleTap = { _ ->
                scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
                offset.value = Offset.Zero
            },
            onLongPress = { _ ->
                if (loaded.value) {
                    // Feedback fires only together with the callback, so a long press on an
                    // unloaded page does nothing.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    latestLongPress.value.invoke()
                }
            },
            onTap = { offset ->
                val modifierCoords = coordinates.value?.takeIf { it.isAttached }
                val rootX = modifierCoords?.localToRoot(offset)?.x
                val viewRect = viewport.value
                val tapRatio = if (rootX != null && viewRect.width > 0f) {
                    ((rootX - viewRect.left) / (viewRect.right - viewRect.left)).coerceIn(0f, 1f)
                } else {
                    // Used when coordinates are absent or detached, or the viewport has zero
                    // width; this value is not clamped.
                    offset.x / size.width.toFloat()
                }
                latestTap.value.invoke(tapRatio)
            },
        )
    }
}
