package com.tordelix.android.app

/**
 * The environment a crash report carries: telemetry context values, which the sink keeps as crash
 * keys, so they survive into the report of a later crash.
 */
class AppEnvironment(private val graph: AppGraph) {
    /**
     * Records the window class of the current configuration again; [reason] names what changed it
     * ("configuration" on each screen-width change).
     */
    suspend fun recordWindowClass(reason: String) {
        WindowClassTelemetry(graph, graph.application.resources.configuration)()
    }
}
