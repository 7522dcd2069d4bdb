/*
 * Forwards telemetry to Firebase Analytics and Crashlytics. configure pushes consent to both
 * services and keeps it in two flags, which property and failure check before sending; event is
 * not checked here. Both flags start false, so properties and failures are dropped until configure
 * runs.
 */
package com.tordelix.android.telemetry

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class FirebaseSink(private val analytics: FirebaseAnalytics, private val crash: FirebaseCrashlytics) : TelemetrySink {
    private var diagnosticsEnabled = false
    private var analyticsEnabled = false
    fun configure(value: TelemetryConsent) {
        // Ad storage, ad user data and ad personalisation are denied whatever the consent; only
        // analytics storage follows the analytics choice.
        analytics.setConsent(mapOf(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to if (value.analytics) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED, FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED, FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED, FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED))
        analytics.setUserId(null)
        analytics.setAnalyticsCollectionEnabled(value.analytics)
        // This reads the old flag before it changes, so analytics data is reset only when consent
        // goes from granted to withdrawn.
        if (analyticsEnabled && !value.analytics) analytics.resetAnalyticsData()
        analyticsEnabled = value.analytics
        crash.setUserId("")
        crash.setCrashlyticsCollectionEnabled(value.diagnostics)
        diagnosticsEnabled = value.diagnostics
        if (!value.diagnostics) crash.deleteUnsentReports()
        crash.setCustomKey("schema_version", 1)
    }
    override fun event(name: String, params: Map<String, Any?>) {
        val bundle = Bundle()
        // Only String and Number values are kept, and numbers become Long, so 2.9 is sent as 2.
        // Nulls, Booleans and other types are dropped without notice.
        for ((key, value) in params) when (value) {
            is String -> bundle.putString(key, value)
            is Number -> bundle.putLong(key, value.toLong())
        }
        analytics.logEvent(name, bundle)
    }
    override fun property(name: String, value: String) {
        // screen_name is never set as a user property, but it still becomes a crash key when
        // diagnostics are on.
        if (analyticsEnabled && name != "screen_name") analytics.setUserProperty(name, value)
        if (diagnosticsEnabled) crash.setCustomKey(name, value)
    }
    override fun failure(error: Throwable, context: Map<String, String>) {
        // Like the crash keys in property, failures are recorded only with diagnostics consent.
        if (!diagnosticsEnabled) return
        val keys = CustomKeysAndValues.Builder().apply { context.forEach { (key, value) -> putString(key, value) } }.build()
        // Crashlytics 19.3 records keys through setCustomKeys; they stand for the next report.
        crash.setCustomKeys(keys)
        crash.recordException(error)
    }
}
