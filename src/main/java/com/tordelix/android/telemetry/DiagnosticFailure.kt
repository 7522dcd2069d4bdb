package com.tordelix.android.telemetry

private class DiagnosticFailure(message: String) : RuntimeException(message)
