package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.ReaderConfig

import kotlinx.coroutines.delay

/**
 * Turns width adjustment off after 3 s unless it is being dragged;
 * outside page mode 1 with orientation 2 it is turned off at once.
 */
internal class WidthAdjustAutoHide(
    private val config: MutableState<ReaderConfig>,
    private val widthAdjust: MutableState<Boolean>,
    private val widthDragging: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (config.value.pageMode == 1 && config.value.orientation == 2) {
            // No timer runs while hidden or dragged.
            if (!widthAdjust.value || widthDragging.value) return
            // Hides 3 s later unless cancelled first.
            delay(3000)
            widthAdjust.value = false
        } else {
            widthAdjust.value = false
        }
    }
}
