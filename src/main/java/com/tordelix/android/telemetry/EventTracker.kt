/*
 * Interface that call sites use to report events. failure does nothing unless overridden, and None
 * ignores every event.
 */
package com.tordelix.android.telemetry

/** Call-site boundary for telemetry events. */
fun interface EventTracker {
    fun track(event: Event, vararg params: Pair<String, Any?>)

    fun failure(operation: String, error: Throwable) = Unit

    companion object {
        val None = object : EventTracker {
            override fun track(event: Event, vararg params: Pair<String, Any?>) = Unit
        }
    }
}
