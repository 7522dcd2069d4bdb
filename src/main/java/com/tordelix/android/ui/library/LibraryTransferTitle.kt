package com.tordelix.android.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

// Builds the transfer title for moving the acted-on comics into the given nest.
internal class LibraryTransferTitle(
    private val comicsState: State<List<Comic>>,
    private val actionIds: Set<String>
) : Function3<Nest, Composer, Int, String> {
    /**
     * Always runs its body and returns a value, so it opens its own group and has no skip path.
     */
    override fun invoke(p1: Nest, p2: Composer, p3: Int): String {
        p2.startReplaceGroup(1092347051)
        sourceInformation(p2, "C353@26944L80:LibraryScreen.kt#7fzfon")
        if (isTraceInProgress()) {
            traceEventStart(
                1092347051,
                p3,
                -1,
                "com.tordelix.android.ui.library.LibraryScreen.<anonymous>.<anonymous> (LibraryScreen.kt:353)"
            )
        }
        // Ids missing from comicsState are dropped; titles follow comicsState order, not the order
        // of actionIds.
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
        val result =
            transferTitle(
                titles,
                p1.name,
                false,
                p2,
                0,
                4
            )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // The group must close before returning, or the group structure would be left unbalanced.
        p2.endReplaceGroup()
        return result
    }
}
