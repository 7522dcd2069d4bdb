/*
 * Tests the telemetry layer. AppTelemetry persists the user's consent and stays unconfigured when
 * Firebase is not set up. TelemetryDispatcher passes events to a sink only after analytics is
 * allowed. It cleans their parameters and adds shared context and a schema version. Failure
 * reports go out only for listed operations and are kept down in number. The local Sink records
 * what reaches it, so the assertions see exactly what the dispatcher let through.
 */
package com.tordelix.android.telemetry

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private class Sink : TelemetrySink {
        val events = mutableListOf<Pair<String, Map<String, Any?>>>()
        val failures = mutableListOf<Map<String, String>>()
        override fun event(name: String, params: Map<String, Any?>) { events += name to params }
        override fun failure(error: Throwable, context: Map<String, String>) { failures += context }
        /**
         * Properties are ignored, so only events and failure contexts are compared.
         */
        override fun property(name: String, value: String) = Unit
    }

    @Test fun consentPersistsAndStaysOffWhileFirebaseIsNotConfigured() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val telemetry = AppTelemetry(context)
        assertEquals(TelemetryConsent(), telemetry.consent.value)
        telemetry.setConsent(analytics = true, diagnostics = false)
        // A second instance reads the stored choice, which shows consent is saved and not only
        // held in memory.
        assertEquals(TelemetryConsent(true, true, false), AppTelemetry(context).consent.value)
        assertEquals(false, telemetry.configured)
    }

    @Test fun eventsAreSanitizedAndReachTheSinkOnlyWhileAllowed() {
        val sink = Sink()
        val dispatcher = TelemetryDispatcher().apply { this.sink = sink }
        // Context set before analytics is allowed is still added to events sent later.
        dispatcher.context("app_language", "ja")
        // Dropped, not queued: the sink stays empty even after analytics is allowed.
        dispatcher.track(Event.SETTINGS, "action" to "language")
        assertTrue(sink.events.isEmpty())
        dispatcher.analyticsAllowed = true
        // The cleaning step maps provider 5 to its token and turns the double and the boolean into
        // whole numbers (4L, 1L). It caps 1,000,000 at 100,000, drops the unlisted query key,
        // keeps the lower-case file extension and adds schema_version 1.
        dispatcher.track(
            Event.OAUTH_CALLBACK, "provider" to providerToken(5), "seconds_since_launch" to 4.0,
            "in_nest" to true, "count" to 1_000_000, "query" to "secret", "format" to formatToken("Book.AZW3"),
        )
        assertEquals(
            "oauth_callback" to mapOf("app_language" to "ja", "provider" to "pan123", "seconds_since_launch" to 4L, "in_nest" to 1L, "count" to 100_000L, "format" to "azw3", "schema_version" to 1L),
            sink.events.single(),
        )
        // An IOException result becomes result failure with error code io, beside the shared
        // language context.
        dispatcher.result(Event.CACHE_CLEAR, IOException("disk"))
        assertEquals(mapOf("app_language" to "ja", "result" to "failure", "error_code" to "io", "schema_version" to 1L), sink.events.last().second)
    }

    @Test fun failureReportsAreLimited() {
        val sink = Sink()
        // Failures need only diagnostics consent; analytics stays off here.
        val dispatcher = TelemetryDispatcher().apply { this.sink = sink; diagnosticsAllowed = true }
        dispatcher.failure("import", IOException("a"))
        dispatcher.failure("import", IOException("b"))
        dispatcher.failure("import", CancellationException())
        dispatcher.failure("import", java.net.UnknownHostException())
        dispatcher.failure("unlisted", IOException())
        // Of these five calls only the first import report gets through; the other errors and the
        // unlisted operation add nothing.
        assertEquals(listOf(mapOf("operation" to "import", "error_code" to "io")), sink.failures)
        // Each listed operation is tried once with a new error type, and the total of 8 includes
        // the earlier import report.
        TelemetryDispatcher.operations.forEach { dispatcher.failure(it, IllegalStateException()) }
        assertEquals(8, sink.failures.size)
    }
}
