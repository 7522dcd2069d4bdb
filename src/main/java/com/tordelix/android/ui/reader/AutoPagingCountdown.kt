/*
 * Counts down the auto-paging time frame by frame, then moves to the next page or, on the last
 * page, turns auto paging off. When auto paging is off, the remaining time is reset to the full
 * duration. When auto paging is paused, the remaining time is kept as it is. The next page is
 * requested through jump rather than by setting current.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import com.tordelix.android.comicmanager.models.Page

/** Auto-paging countdown. */
internal class AutoPagingCountdown(
    private val autoPagingDuration: Float,
    private val autoPagingRunning: Boolean,
    private val pages: List<Page>,
    private val autoPaging: MutableState<Boolean>,
    private val autoPagingRemaining: MutableFloatState,
    private val current: MutableIntState,
    private val jump: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        if (!autoPaging.value) {
            autoPagingRemaining.floatValue = autoPagingDuration
            return
        }
        if (!autoPagingRunning) return
        // The first frame only sets a baseline, so time spent before it isn't counted.
        var lastFrameNanos = withFrameNanos { it }
        while (autoPagingRemaining.floatValue > 0f) {
            val frameNanos = withFrameNanos { it }
            // Frames 16_666_667 ns apart give about 0.0167 s, so a 5 s duration lasts about 300
            // frames.
            val elapsedSeconds = (frameNanos - lastFrameNanos) / 1_000_000_000f
            lastFrameNanos = frameNanos
            // Clamping at 0 ends the loop and keeps the remaining time from going negative.
            autoPagingRemaining.floatValue = (autoPagingRemaining.floatValue - elapsedSeconds).coerceAtLeast(0f)
        }
        // With 10 pages, lastIndex is 9, so only index 9 stops auto paging.
        if (current.intValue < pages.lastIndex) {
            jump.value = current.intValue + 1
        } else {
            autoPaging.value = false
        }
    }
}
