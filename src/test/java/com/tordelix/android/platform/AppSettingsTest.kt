/*
 * Tests AppSettings, which holds the app language and the volume-key page-turn flag as observable
 * values. Each setter writes a value that a new AppSettings on the same context reads back.
 * Setting the language also reports a SETTINGS event through the EventTracker it is given.
 * AppLanguage maps locale tags to languages and translates Chinese source strings, plain or with a
 * number or %s arguments, once UiStrings is loaded. The compose rule shows that the tr lookup
 * follows the current value of LocalAppLanguage.
 */
package com.tordelix.android.platform

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.EventTracker
import com.tordelix.android.ui.LocalAppLanguage
import com.tordelix.android.ui.RegisterComponentActivity
import com.tordelix.android.ui.tr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * Not a rule on its own: the chain below wraps it so that RegisterComponentActivity runs
     * before the rule launches its activity.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun languageIsStoredRestoredAndDrivesScreenTexts() {
        val events = mutableListOf<Map<String, Any?>>()
        // Keeps only SETTINGS events and copies their params, so later changes to the passed map
        // cannot alter what was recorded.
        val settings = AppSettings(context, EventTracker { event, params -> if (event == Event.SETTINGS) events += params.toMap() })
        settings.setLanguage(AppLanguage.SimplifiedChinese)
        // Drops the event from the setup call so the list holds only changes made while the screen
        // is shown.
        events.clear()
        compose.setContent {
            val language by settings.language.collectAsState()
            // tr takes the Chinese source text and returns it translated into whatever language
            // LocalAppLanguage holds.
            CompositionLocalProvider(LocalAppLanguage provides language) { Text(tr("重试")) }
        }
        compose.onNodeWithText("重试").assertExists()
        settings.setLanguage(AppLanguage.English)
        compose.onNodeWithText("Retry").assertExists()
        // Setting the language it already has must not report again, so the list ends with exactly
        // one English event.
        settings.setLanguage(AppLanguage.English)
        assertEquals(listOf(mapOf("action" to "language", "app_language" to "en")), events)
        // A fresh instance has only stored data to go on, so English here proves the choice was
        // persisted.
        assertEquals(AppLanguage.English, AppSettings(context).language.value)
    }

    @Test fun volumePageTurnIsStoredAndReadBack() {
        // With nothing stored yet, the flag reads false.
        assertEquals(false, AppSettings(context).volumePageTurn.value)
        AppSettings(context).setVolumePageTurn(true)
        assertTrue(AppSettings(context).volumePageTurn.value)
    }

    @Test fun tagsAndPagePatternsResolve() {
        // Tag matching ignores case, and an unknown language such as French falls back to English.
        assertEquals(AppLanguage.TraditionalChinese, AppLanguage.fromTag("zh-tw"))
        assertEquals(AppLanguage.SimplifiedChinese, AppLanguage.fromTag("zh-CN"))
        assertEquals(AppLanguage.English, AppLanguage.fromTag("fr-FR"))
        // Must run before text or format, which translate through the loaded strings.
        UiStrings.load(context)
        // The number in the source pattern is carried over into the translated one.
        assertEquals("Page 3", AppLanguage.English.text("第 3 页"))
        // The Russian result names B before A, though the Chinese pattern takes A first. So format
        // translates the pattern before filling it, and the translation may reorder the arguments.
        assertEquals("Удалить «B»\nиз «A»", AppLanguage.Russian.format("从《%s》中\n移除《%s》", "A", "B"))
    }
}
