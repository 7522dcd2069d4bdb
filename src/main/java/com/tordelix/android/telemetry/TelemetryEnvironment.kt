package com.tordelix.android.telemetry

import android.content.Context

/**
 * The environment a crash report carries: context values the sink keeps as crash keys, so they
 * survive into the report of a later crash.
 */
class TelemetryEnvironment(private val context: Context, private val telemetry: AppTelemetry) {
    /**
     * Records the window class of the current configuration again; [reason] names what changed it
     * ("configuration" on each screen-width change).
     */
    fun nudgeSurvivalTrace(reason: String) {
        val width = context.resources.configuration.screenWidthDp
        telemetry.context(
            "window_class",
            when {
                width < 600 -> "compact"
                width < 840 -> "medium"
                else -> "expanded"
            },
        )
    }
}
