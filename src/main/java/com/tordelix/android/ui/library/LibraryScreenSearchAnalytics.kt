/*
 * Records one library search telemetry event, but only when search mode is on and the query is not
 * blank.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.telemetry.Event
import kotlinx.coroutines.delay

internal suspend fun librarySearchAnalytics(graph: AppGraph, shown: List<LibraryItem>, searching: MutableState<Boolean>, query: MutableState<String>) {
    if (searching.value && query.value.isNotBlank()) {
        delay(600)
        // The count is the size of the list passed in, and the query length is sent as a bucket:
        // up to 3 characters is short, 4 to 10 is medium and more is long, so a 7-letter query
        // reports medium.
        graph.telemetry.track(
            Event.SEARCH,
            "scope" to "library",
            "count" to shown.size,
            "query_length_bucket" to if (query.value.length <= 3) "short" else if (query.value.length <= 10) "medium" else "long",
        )
    }
}
