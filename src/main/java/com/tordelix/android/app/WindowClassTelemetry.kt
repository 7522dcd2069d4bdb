/*
 * Reports one window_class context value to telemetry, chosen from the configuration's screen
 * width in dp.
 */
package com.tordelix.android.app

/**
 * Emits window class context to telemetry.
 */
class WindowClassTelemetry(
    private val graph: AppGraph,
    private val configuration: android.content.res.Configuration
) {
    suspend operator fun invoke() {
        graph.telemetry.context(
            "window_class",
            when {
                // Breakpoints are 600 and 840 dp, so 599 is compact, 600 medium and 840 expanded.
                configuration.screenWidthDp < 600 -> "compact"
                configuration.screenWidthDp < 840 -> "medium"
                else -> "expanded"
            }
        )
    }
}
