package com.tordelix.android.ui.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page

/**
 * Shows one page at full width and a fixed 220 dp height. ContentScale.Fit keeps the aspect ratio
 * without cropping, so the image may leave empty space.
 */
private class ReaderPageImage(
    private val graph: AppGraph,
    private val page: Page,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AsyncImage(
            model = graph.files.resolve(page.path),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(220.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
