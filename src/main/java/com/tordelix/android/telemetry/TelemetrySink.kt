package com.tordelix.android.telemetry

/**
 * The outbound side of telemetry: events, failures and user properties.
 */
interface TelemetrySink {
    /**
     * Params take any value, while failure context and properties are strings only.
     */
    fun event(name: String, params: Map<String, Any?>)
    fun failure(error: Throwable, context: Map<String, String>)
    fun property(name: String, value: String)
}
