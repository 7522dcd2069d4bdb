/*
 * Keeps the UI language and the volume-key page-turn switch in the app_settings preferences and
 * exposes both as StateFlows. Each setter writes the preference and updates its flow. It sends a
 * telemetry event only when the value actually changes.
 */
package com.tordelix.android.platform

import android.content.Context
import android.content.SharedPreferences
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.EventTracker
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettings(
    context: Context,
    private val telemetry: EventTracker = EventTracker.None
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * A saved tag wins. Without one, an existing tordelix.db selects SimplifiedChinese; only
     * otherwise does the device locale decide.
     */
    private val initialLanguage = prefs.getString("language", null)?.let(AppLanguage::fromTag)
        ?: if (context.getDatabasePath("tordelix.db").exists()) AppLanguage.SimplifiedChinese
        else AppLanguage.fromTag(Locale.getDefault().toLanguageTag())
    private val _language = MutableStateFlow(initialLanguage)
    val language: StateFlow<AppLanguage> = _language.asStateFlow()
    private val _volumePageTurn = MutableStateFlow(prefs.getBoolean("volume_page_turn", false))
    val volumePageTurn: StateFlow<Boolean> = _volumePageTurn.asStateFlow()

    /**
     * Runs after the property initializers, so the starting language is already chosen before
     * UiStrings loads.
     */
    init { UiStrings.load(context) }

    fun setLanguage(value: AppLanguage) {
        if (_language.value != value) {
            telemetry.track(Event.SETTINGS, "action" to "language", "app_language" to value.tag)
        }
        // apply() writes to disk asynchronously; the flow changes right away.
        prefs.edit().putString("language", value.tag).apply()
        _language.value = value
    }

    /**
     * Saving the same value again writes the preference but sends no telemetry, and the StateFlow
     * ignores equal values.
     */
    fun setVolumePageTurn(value: Boolean) {
        if (_volumePageTurn.value != value) {
            telemetry.track(Event.SETTINGS, "action" to "volume_page_turn", "enabled" to value)
        }
        prefs.edit().putBoolean("volume_page_turn", value).apply()
        _volumePageTurn.value = value
    }
}
