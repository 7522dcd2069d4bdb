package com.tordelix.android.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Reader screen shown inside the reader layer. Closing clears the reader id,
 * returning to the gallery without popping a back-stack entry.
 */
class ReaderScreenContent(
    private val graph: AppGraph,
    private val shownId: String,
    private val readerId: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Remembered per state holder so ReaderScreen gets a stable onClose; setting null closes
        // the reader.
        val onClose = remember(readerId) { { readerId.value = null } }
        com.tordelix.android.ui.reader.ReaderScreen(graph, shownId, onClose)
    }
}
