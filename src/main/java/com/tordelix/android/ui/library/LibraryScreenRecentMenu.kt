/*
 * Shows a panel for one recently read comic, holding a single removal row.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosPanel

/** The action panel for a recently read comic's card. */
@Composable
internal fun LibraryScreenRecentMenu(
    shownComic: Comic,
    recentMenuState: MutableState<Comic?>,
    model: LibraryViewModel,
) {
        // Both dismissing the panel and clicking its row set recentMenuState back to null.
        IosPanel(
            onDismiss = { recentMenuState.value = null },
            content = { LibraryScreenRecentMenuRow(model, shownComic, recentMenuState) },
        )
}
