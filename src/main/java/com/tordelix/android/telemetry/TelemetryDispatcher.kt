/*
 * Central telemetry entry point. It sanitises events through EventSchema and merges in shared
 * context. It hands events and failures to the current sink only when the matching allowed flag is
 * set. The sink and flags are volatile, and errors thrown by the sink are swallowed.
 */
package com.tordelix.android.telemetry

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class TelemetryDispatcher internal constructor() : EventTracker {
    private val common = ConcurrentHashMap<String, Any>()
    private val reported = mutableSetOf<String>()

    @Volatile var sink: TelemetrySink? = null
    @Volatile var analyticsAllowed = false
    @Volatile var diagnosticsAllowed = false

    fun context(key: String, value: String) {
        // Values that sanitise away or stop being a String are dropped. Kept values are stored
        // even without consent, so replayContext can push them later.
        val safe = EventSchema.sanitize(mapOf(key to value))[key] as? String ?: return
        common[key] = safe
        if (analyticsAllowed || diagnosticsAllowed) runCatching { sink?.property(key, safe) }
    }
    fun replayContext() {
        common.forEach { (key, value) -> runCatching { sink?.property(key, value.toString()) } }
    }

    override fun track(event: Event, vararg params: Pair<String, Any?>) {
        if (!analyticsAllowed) return
        // Later entries win, so event params override shared context and schema_version always
        // overrides both.
        val safe = EventSchema.sanitize((common + params + ("schema_version" to 1L)))
        runCatching { sink?.event(event.wire, safe) }
    }
    override fun failure(operation: String, error: Throwable) {
        if (!diagnosticsAllowed || error is CancellationException || operation !in operations) return
        val code = Failures.code(error)
        // Only unexpected failure kinds are reported, each operation/code pair once, up to 8 in total.
        if (code !in setOf(FailureCode.UNKNOWN, FailureCode.STORAGE, FailureCode.IO)) return
        val fingerprint = "$operation:$code"
        synchronized(reported) {
            // The check and the add happen under one lock, so two threads cannot both report the
            // same pair or go past the cap of 8.
            if (reported.size >= 8 || !reported.add(fingerprint)) return
        }
        runCatching {
            sink?.failure(
                DiagnosticFailure("$operation:${code.name.lowercase()}").apply { setStackTrace(error.stackTrace) },
                mapOf("operation" to operation, "error_code" to code.name.lowercase()),
            )
        }
    }

    companion object {
        val operations = setOf("auth", "redemption", "membership", "import", "cloud_bind", "cloud_browse", "download", "reader", "export", "cover", "cache", "update", "feedback")
    }
}
