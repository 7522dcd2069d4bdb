/*
 * Exception type for reporting diagnostic failures.
 */
package com.tordelix.android.telemetry

internal class DiagnosticFailure(message: String) : RuntimeException(message)
