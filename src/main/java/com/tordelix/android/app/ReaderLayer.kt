/*
 * Shows the reader for one id inside IosReaderLayer, with ReaderScreenContent as its body; both
 * receive a close callback that sets readerId to null.
 */
package com.tordelix.android.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tordelix.android.ui.IosReaderLayer

/**
 * iOS-style modal presentation layer wrapping ReaderScreen.
 */
class ReaderLayer(
    private val readerId: androidx.compose.runtime.MutableState<String?>,
    private val graph: AppGraph
) {
    @Composable
    operator fun invoke(shownId: String) {
        // Remembered per readerId, so recompositions reuse one lambda.
        val onClose = remember(readerId) { { readerId.value = null } }
        IosReaderLayer(onClose) { ReaderScreenContent(graph, shownId, readerId)() }
    }
}
