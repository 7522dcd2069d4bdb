package com.tordelix.android.ui.sidebar

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordelix.android.app.AppGraph
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.ui.LocalAppLanguage
import com.tordelix.android.ui.RegisterComponentActivity
import com.tordelix.android.ui.ToastManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class SidebarTest {
    val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val activity get() = rule.activity
    private val graph get() = AppGraph.require()
    private var memberships = 0

    private fun show() = graph.settings.setLanguage(AppLanguage.SimplifiedChinese).also { rule.setContent {
        val language by graph.settings.language.collectAsState()
        CompositionLocalProvider(LocalAppLanguage provides language) {
            SidebarContent(graph, Modifier.fillMaxSize(), true) { memberships++ }
        }
    } }

    private fun open(entry: String) = rule.onNodeWithContentDescription(entry).performClick()

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun pick(vararg files: File) {
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().apply {
            clipData = android.content.ClipData.newRawUri("", Uri.fromFile(files[0]))
            files.drop(1).forEach { clipData!!.addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); activity.window != null && rule.onAllNodes(hasText("压缩中...")).fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
    }

    private fun file(name: String, bytes: Long) = File(activity.filesDir, name).apply {
        RandomAccessFile(this, "rw").use { it.setLength(bytes) }
    }


    @Test fun membershipEntryOpensTheWall() {
        show()
        open("Pro+")
        rule.runOnIdle { assertEquals(1, memberships) }
    }

    @Test fun labTogglesVolumeKeyPageTurn() {
        show()
        open("实验室")
        rule.onNodeWithContentDescription("volume-page-turn").performClick()
        rule.runOnIdle { assertTrue(graph.settings.volumePageTurn.value) }
    }

    @Test fun usageAndDiagnosticsSwitchesStoreConsent() {
        show()
        open("使用与诊断")
        val before = graph.telemetry.consent.value
        rule.onNodeWithTag("telemetry-analytics").performClick()
        rule.onNodeWithTag("telemetry-diagnostics").performClick()
        rule.runOnIdle {
            assertEquals(!before.analytics, graph.telemetry.consent.value.analytics)
            assertEquals(!before.diagnostics, graph.telemetry.consent.value.diagnostics)
        }
    }

    @Test fun choosingALanguageChangesTheWords() {
        show()
        rule.onNodeWithContentDescription(AppLanguage.English.displayName).performClick()
        val english = AppLanguage.English.text("检查更新")
        assertNotEquals("检查更新", english)
        rule.onNodeWithContentDescription(english).assertExists()
        assertEquals(AppLanguage.English, graph.settings.language.value)
    }

    @Test fun updateEntryWithoutAddressSaysSo() {
        assumeTrue(!graph.updates.configured)
        show()
        open("检查更新")
        waitFor("当前预览版尚未开放在线更新", substring = true)
    }

    @Test fun contactCopiesTheWeChatIdAndOpensTheLinks() {
        show()
        open("微信")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("SampleUser42", clipboard.primaryClip!!.getItemAt(0).text)
        open("小红书")
        assertEquals("https://social.example/user/profile/demo", shadowOf(activity).nextStartedActivity.dataString)
        for ((label, url) in listOf("隐私政策" to "https://docs.example/privacy", "关于我们" to "https://docs.example/about")) {
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            assertEquals(url, shadowOf(webView(ShadowDialog.getLatestDialog().window!!.decorView)).lastLoadedUrl)
            if (label != "关于我们") rule.onNodeWithContentDescription("关闭").performClick().also { rule.waitForIdle() }
        }
        rule.onNodeWithText("开源许可").performClick()
        rule.onNodeWithText("LGPL-3.0").performClick()
        waitFor("GNU LESSER GENERAL PUBLIC LICENSE", substring = true)
    }

    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}
