package com.tordelix.android.telemetry

/**
 * Consent state; all three flags default to false.
 */
data class TelemetryConsent(
    val decided: Boolean = false,
    val analytics: Boolean = false,
    val diagnostics: Boolean = false,
)
