/*
 * Sets the shared processing flag after a 150 ms delay; cancelling earlier leaves it unset.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class ProcessingIndicator(
    private val processingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        delay(150)
        processingState.value = true
    }
}
