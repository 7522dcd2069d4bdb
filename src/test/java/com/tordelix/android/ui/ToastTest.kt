/*
 * Checks ToastManager and the IosToastHost that shows its message in a popup window. A toast's
 * Chinese source text is translated by the current LocalAppLanguage. Each show replaces the
 * message and gives it a new id, and a dismiss with an old id leaves the newer toast in place. A
 * timed toast clears itself on the main looper, which the second test advances by hand.
 */
package com.tordelix.android.ui

import android.app.Application
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.platform.UiStrings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToastTest {
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun toastShowsTranslatedTextAndDismissCallsFollowTheId() {
        // Loads the strings so the Chinese source text can be shown in English.
        UiStrings.load(app)
        compose.setContent { CompositionLocalProvider(LocalAppLanguage provides AppLanguage.English) { IosToastHost() } }
        // Persistent keeps the toast up until dismissed, so no timer can close it during the
        // checks.
        ToastManager.show("封面已更新", ToastKind.SUCCESS, persistent = true)
        compose.waitForIdle()
        // The host draws the toast in a PopupWindow, so Robolectric's latest popup is the one to
        // inspect.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // The message text is the layout's second child.
        assertEquals("Cover updated", ((popup.contentView as LinearLayout).getChildAt(1) as TextView).text.toString())

        val first = ToastManager.message.value!!.id
        ToastManager.show("重试", persistent = true)
        // A dismiss meant for the replaced toast leaves the newer one shown.
        ToastManager.dismiss(first)
        compose.waitForIdle()
        assertTrue(popup.isShowing)
        // With no id, dismiss closes whatever toast is showing.
        ToastManager.dismiss()
        compose.waitForIdle()
        assertFalse(popup.isShowing)
    }

    @Test fun timedToastDismissesItself() {
        // No host is set up here; the timer alone clears the message.
        ToastManager.show("重试", durationMs = 2_000)
        // At 1,500 ms of a 2,000 ms toast the message is still set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals("重试", ToastManager.message.value?.text)
        // After 600 ms more, 2,100 ms in all, it has cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(ToastManager.message.value)
    }
}
