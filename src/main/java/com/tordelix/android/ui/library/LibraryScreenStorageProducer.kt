/*
 * Wraps storageSummary as the producer lambda that produceState expects, running it on
 * Dispatchers.IO. Comics is held as a State, so each run reads the list current at that moment.
 */
package com.tordelix.android.ui.library

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LibraryScreenStorageProducer(
    private val premium: Boolean,
    private val context: Context,
    private val comics: State<List<Comic>>,
    private val graph: AppGraph,
) : suspend (ProduceStateScope<String>) -> Unit {

    /**
     * If produceState's keys change mid-run, this coroutine is cancelled and its pending result is
     * never written.
     */
    override suspend fun invoke(scope: ProduceStateScope<String>) {
        // storageSummary runs on Dispatchers.IO, and only its result is written back to the produced
        // state.
        scope.value = withContext(Dispatchers.IO) {
            storageSummary(premium, context, comics, graph)
        }
    }
}
