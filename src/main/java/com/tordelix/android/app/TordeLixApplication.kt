/*
 * Builds the process's AppGraph at startup, then resumes imports and then downloads cut short by
 * the previous process's death, reporting each failure to telemetry.
 */
package com.tordelix.android.app

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.launch

class TordeLixApplication : Application(), Configuration.Provider {
    lateinit var graph: AppGraph
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so the graph and AppGraph.require() are ready before any recovery
        // starts.
        graph = AppGraph(this)
        // Imports and downloads interrupted by the last process death are picked up again.
        graph.scope.launch {
            // Each recovery is wrapped on its own, so a failed import recovery still lets download
            // recovery run.
            runCatching { graph.importer.recover() }.onFailure { graph.telemetry.failure("import", it) }
            runCatching { graph.downloads.recover() }.onFailure { graph.telemetry.failure("download", it) }
        }
    }
}
