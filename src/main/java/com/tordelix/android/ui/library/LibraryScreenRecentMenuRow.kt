/*
 * Adds the one destructive row of the recent-reading panel.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic

/**
 * Declared on ColumnScope so IosPanel's content lambda can call it; on click it asks the model to
 * clear the comic from recents, then resets recentMenuState.
 */
@Composable
internal fun ColumnScope.LibraryScreenRecentMenuRow(
    model: LibraryViewModel,
    shownComic: Comic,
    recentMenuState: MutableState<Comic?>,
) {
    MenuRow(
        "从最近阅读中移除",
        Icons.Outlined.Cancel,
        destructive = true,
        onClick = {
            model.clearRecent(shownComic.id)
            recentMenuState.value = null
        },
    )
}
