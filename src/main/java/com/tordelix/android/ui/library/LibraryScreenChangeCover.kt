/*
 * Shows ChangeCoverSheet for one comic; dismissing it sets coverComicState back to null, undoing
 * the context menu's cover row, which stored this comic there.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic

/** The change-cover overlay content. */
@Composable
internal fun LibraryScreenChangeCover(
    book: Comic,
    graph: AppGraph,
    coverComicState: MutableState<Comic?>,
) {
        ChangeCoverSheet(
            graph,
            book,
            onDismiss = { coverComicState.value = null },
        )
}
