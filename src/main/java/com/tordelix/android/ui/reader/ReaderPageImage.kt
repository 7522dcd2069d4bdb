/*
 * Composables that show a page image with Coil's AsyncImage, loading the file that a FileStore
 * resolves from the page path.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.ImageLoader
import coil3.compose.AsyncImage

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.platform.FileStore

@Composable
internal fun ReaderMenuContent(
    graph: AppGraph,
    page: Page,
) {
    // Fits the whole page inside a full-width 220 dp box, so nothing is cropped; no imageLoader is
    // passed here.
    AsyncImage(
        model = graph.files.resolve(page.path),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(220.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * A page thumbnail: the file the repository resolves for the page, loaded by [imageLoader] and
 * cropped to fill [modifier]'s bounds.
 */
@Composable
internal fun ReaderImage(
    page: Page,
    imageLoader: ImageLoader,
    files: FileStore,
    modifier: Modifier = Modifier,
) {
    // Unlike the menu image, this uses the caller's loader and crops to fill the bounds, so no
    // empty bars show around the thumbnail.
    AsyncImage(
        model = files.resolve(page.path),
        contentDescription = null,
        imageLoader = imageLoader,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
