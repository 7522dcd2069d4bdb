package com.tordelix.android.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import com.tordelix.android.ui.AdaptiveWindowHost
import com.tordelix.android.ui.IosPalette

/**
 * Root content composable for MainActivity. Hosts the window inside
 * [AdaptiveWindowHost] and keeps the id of the comic open in the reader.
 */
class MainActivityContent(
    private val activity: MainActivity,
    private val graph: AppGraph
) {
    /**
     * rememberSaveable keeps the open comic id across configuration changes, so the reader stays
     * open.
     */
    @Composable
    operator fun invoke() {
        // Id of the comic open in the reader; null while no reader is shown.
        val readerId = rememberSaveable { mutableStateOf<String?>(null) }
        // Black behind the reader, the palette background otherwise.
        val background = if (readerId.value != null) Color.Black else IosPalette.background

        // The body shares this readerId, so opening a comic also turns the background black.
        AdaptiveWindowHost(activity, background) { MainActivityBody(graph, activity, readerId) }
    }
}
