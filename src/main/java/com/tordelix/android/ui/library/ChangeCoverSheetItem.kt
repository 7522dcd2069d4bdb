/*
 * Shows one comic page as a tappable cover tile, cropped to a fixed portrait ratio with rounded
 * corners; a tap writes the resolved page path into the caller's shared source state.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.tr

@Composable
fun ChangeCoverSheetItem(
    page: Page,
    graph: AppGraph,
    source: MutableState<Any?>,
) {
    // The click handler resolves the path again at tap time, and that result is what goes into
    // source.
    val file = graph.files.resolve(page.path)
    AsyncImage(
        model = file,
        contentDescription = tr("选择封面"),
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.7058823529411764f)
                .clip(RoundedCornerShape(8.dp))
                .iosClick { source.value = graph.files.resolve(page.path) },
        contentScale = ContentScale.Crop,
    )
}
