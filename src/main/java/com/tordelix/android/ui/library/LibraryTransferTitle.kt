/*
 * Collects the titles of the comics whose ids are in actionIds, in comicsState order, and formats
 * them with the nest's name through transferTitle.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

// Builds the transfer title for moving the acted-on comics into the given nest.
@Composable
internal fun libraryTransferTitle(
    comicsState: State<List<Comic>>,
    actionIds: Set<String>,
    nest: Nest,
): String {
        // Reading comicsState.value during composition makes the caller recompose when the list
        // changes. An empty actionIds gives an empty title list.
        val matching = ArrayList<Comic>()
        for (comic in comicsState.value) {
            if (actionIds.contains(comic.id)) {
                matching.add(comic)
            }
        }
        val titles = ArrayList<String>(matching.size)
        for (comic in matching) {
            titles.add(comic.title)
        }
        return transferTitle(
                titles,
                nest.name,
                false,
            )
}
