/*
 * Gates app telemetry on a persisted consent choice and forwards events and failures to a
 * TelemetryDispatcher. Consent is read from shared preferences at construction and applied once in
 * init, and again on each setConsent call. applyConsent creates the Firebase-backed sink on first
 * use and turns the dispatcher's analytics and diagnostics switches back on only when the sink is
 * set up. Screen names registered by owners are debounced on the main thread and published as
 * context plus a SCREEN event.
 */
package com.tordelix.android.telemetry

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tordelix.android.BuildConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Telemetry runtime. Persists the user's consent choice and forwards events to the Firebase sink
 * once telemetry is configured.
 */
class AppTelemetry(context: Context) : EventTracker {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("telemetry_consent", Context.MODE_PRIVATE)
    /** While false, Firebase is never initialised and no sink receives events. */
    val configured = BuildConfig.FIREBASE_CONFIGURED
    /**
     * Before any choice is saved, every field reads false, so telemetry starts off.
     */
    private val mutable =
        MutableStateFlow(
            TelemetryConsent(
                decided = prefs.getBoolean("decided", false),
                analytics = prefs.getBoolean("analytics", false),
                diagnostics = prefs.getBoolean("diagnostics", false),
            ),
        )
    val consent = mutable.asStateFlow()
    private val dispatcher = TelemetryDispatcher()
    private var runtime: FirebaseSink? = null
    /**
     * Removing and re-inserting an owner moves it to the end, so iteration order is registration
     * recency.
     */
    private val screens = LinkedHashMap<Any, Pair<String, Int>>()
    private var currentScreen: String? = null
    private val screenHandler = Handler(Looper.getMainLooper())
    private var screenUpdatePending = false

    init {
        dispatcher.context("build_channel", if (BuildConfig.DEBUG) "test" else "release")
        // The build_channel context is set just above, so replayContext can deliver it once a sink
        // exists.
        applyConsent(mutable.value)
    }

    @Synchronized
    fun setConsent(analytics: Boolean, diagnostics: Boolean) {
        // Captured before the update so the code can tell that analytics has just been switched
        // on.
        val hadAnalytics = mutable.value.analytics
        val next = TelemetryConsent(true, analytics, diagnostics)
        // The sink is configured before the choice is persisted and before the consent flow emits
        // it.
        applyConsent(next)
        prefs.edit()
            .putBoolean("decided", true)
            .putBoolean("analytics", analytics)
            .putBoolean("diagnostics", diagnostics)
            .apply()
        mutable.value = next
        // Re-tracks the screen that is already current once analytics is newly allowed.
        if (analytics && !hadAnalytics) currentScreen?.let {
            track(Event.SCREEN, "screen_name" to it, "screen_class" to "compose")
        }
    }

    private fun applyConsent(value: TelemetryConsent) {
        // Both switches are cleared first, so an unconfigured build or a failed sink setup leaves
        // telemetry disabled.
        dispatcher.analyticsAllowed = false
        dispatcher.diagnosticsAllowed = false
        if (!configured) return
        if (runtime == null) {
            // A failed init leaves runtime null, so the next applyConsent tries again.
            runtime =
                runCatching {
                    if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
                    FirebaseSink(FirebaseAnalytics.getInstance(app), FirebaseCrashlytics.getInstance())
                }.getOrNull()
        }
        val sink = runtime ?: return
        runCatching {
            sink.configure(value)
            dispatcher.sink = sink
            dispatcher.analyticsAllowed = value.analytics
            dispatcher.diagnosticsAllowed = value.diagnostics
            dispatcher.replayContext()
        }
    }

    @Synchronized
    fun screen(owner: Any, name: String?, priority: Int = 0) {
        // A null name unregisters the owner.
        if (name == null) screens.remove(owner) else { screens.remove(owner); screens[owner] = name to priority }
        // Calls within the 100 ms window share one post, and publishScreen sees only the latest
        // registrations.
        if (!screenUpdatePending) {
            screenUpdatePending = true
            screenHandler.postDelayed({ publishScreen() }, 100)
        }
    }

    /** Publishes the highest-priority screen, preferring the most recently registered one on ties. */
    @Synchronized
    private fun publishScreen() {
        screenUpdatePending = false
        // Reversing makes maxByOrNull's first match the newest owner. Registering A(0), B(1), C(1)
        // resolves to C. If no owners are registered, currentScreen keeps its value.
        val resolved = screens.values.toList().asReversed().maxByOrNull { it.second }?.first ?: return
        if (resolved != currentScreen) {
            currentScreen = resolved
            context("screen_name", resolved)
            track(Event.SCREEN, "screen_name" to resolved, "screen_class" to "compose")
        }
    }

    fun context(key: String, value: String) = dispatcher.context(key, value)

    internal fun verificationSink(sink: TelemetrySink?) {
        // Throws IllegalStateException outside a debug build whose package ends in
        // ".verification".
        check(BuildConfig.DEBUG && app.packageName.endsWith(".verification"))
        dispatcher.sink = sink
        dispatcher.analyticsAllowed = sink != null
        dispatcher.diagnosticsAllowed = sink != null
    }

    override fun track(event: Event, vararg params: Pair<String, Any?>) = dispatcher.track(event, *params)

    override fun failure(operation: String, error: Throwable) = dispatcher.failure(operation, error)
}
