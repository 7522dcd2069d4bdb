/*
 * Robolectric tests that drive the sidebar's Compose content with the app language set to
 * Simplified Chinese, so controls are found by their Chinese labels or by tags. Activity shadows
 * record every started intent and fake picker and document results, and the package manager shadow
 * decides whether a mail activity exists. Background work posts back to the paused main looper, so
 * each wait loop idles that looper before checking the semantics tree. Checks read app state
 * through AppGraph after the UI acts.
 */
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
    /**
     * Launches a plain ComponentActivity. show() gives it content only after the rule chain below
     * has started it.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * RuleChain runs the outer rule first. RegisterComponentActivity is therefore applied before
     * the compose rule launches its activity, and it is torn down after that activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val activity get() = rule.activity
    private val graph get() = AppGraph.require()
    /**
     * Counts calls of the callback passed to SidebarContent. Only the membership test reads it.
     */
    private var memberships = 0

    /**
     * The language is set before setContent, so the first frame already uses Chinese.
     * collectAsState makes later language changes recompose the labels, and
     * choosingALanguageChangesTheWords relies on that.
     */
    private fun show() = graph.settings.setLanguage(AppLanguage.SimplifiedChinese).also { rule.setContent {
        val language by graph.settings.language.collectAsState()
        CompositionLocalProvider(LocalAppLanguage provides language) {
            SidebarContent(graph, Modifier.fillMaxSize(), true) { memberships++ }
        }
    } }

    /**
     * Sidebar entries are matched by content description, so every label passed here must be
     * exact.
     */
    private fun open(entry: String) = rule.onNodeWithContentDescription(entry).performClick()

    /**
     * The looper is idled on every poll. Without that, results posted to the main thread would
     * never run and the wait would time out after 20 seconds. With substring = true a partial
     * match is enough.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Answers the picker launched by the last click. At least one file is required: files[0] seeds
     * the ClipData and the rest are added as extra items. If no activity was started for a result,
     * `started` is null and the call fails.
     */
    private fun pick(vararg files: File) {
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().apply {
            clipData = android.content.ClipData.newRawUri("", Uri.fromFile(files[0]))
            files.drop(1).forEach { clipData!!.addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        // Waits until the window exists and the progress text "压缩中..." is gone, so that later
        // assertions see the processed attachments.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); activity.window != null && rule.onAllNodes(hasText("压缩中...")).fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
    }

    /**
     * setLength gives the file its size without writing data, which keeps the 21 MiB case cheap.
     */
    private fun file(name: String, bytes: Long) = File(activity.filesDir, name).apply {
        RandomAccessFile(this, "rw").use { it.setLength(bytes) }
    }


    @Test fun membershipEntryOpensTheWall() {
        show()
        open("Pro+")
        // A single click must reach the callback exactly once.
        rule.runOnIdle { assertEquals(1, memberships) }
    }

    @Test fun labTogglesVolumeKeyPageTurn() {
        show()
        open("实验室")
        rule.onNodeWithContentDescription("volume-page-turn").performClick()
        // The switch is found by content description and must turn the setting on.
        rule.runOnIdle { assertTrue(graph.settings.volumePageTurn.value) }
    }

    /**
     * Both switches are compared with the value read before clicking, so the test holds whatever
     * the stored consent starts as.
     */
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
        // text() maps the Chinese label into English. The inequality proves that finding the
        // English label really shows a relabel.
        val english = AppLanguage.English.text("检查更新")
        assertNotEquals("检查更新", english)
        rule.onNodeWithContentDescription(english).assertExists()
        assertEquals(AppLanguage.English, graph.settings.language.value)
    }

    @Test fun updateEntryWithoutAddressSaysSo() {
        // Skipped when an update source is configured, because this message only appears without
        // one.
        assumeTrue(!graph.updates.configured)
        show()
        open("检查更新")
        waitFor("当前预览版尚未开放在线更新", substring = true)
    }

    @Test fun contactCopiesTheWeChatIdAndOpensTheLinks() {
        show()
        open("微信")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // The copied text must be the exact id shown by the contact entry.
        assertEquals("SampleUser42", clipboard.primaryClip!!.getItemAt(0).text)
        open("小红书")
        assertEquals("https://social.example/user/profile/demo", shadowOf(activity).nextStartedActivity.dataString)
        // Each document opens a dialog. The WebView inside it is found by walking the dialog's
        // view tree, and its last loaded URL is checked. Only the first dialog is closed before
        // the next click; the last one stays open.
        for ((label, url) in listOf("隐私政策" to "https://docs.example/privacy", "关于我们" to "https://docs.example/about")) {
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            assertEquals(url, shadowOf(webView(ShadowDialog.getLatestDialog().window!!.decorView)).lastLoadedUrl)
            if (label != "关于我们") rule.onNodeWithContentDescription("关闭").performClick().also { rule.waitForIdle() }
        }
        // The license text is loaded asynchronously, so waitFor polls for it.
        rule.onNodeWithText("开源许可").performClick()
        rule.onNodeWithText("LGPL-3.0").performClick()
        waitFor("GNU LESSER GENERAL PUBLIC LICENSE", substring = true)
    }

    /**
     * Depth-first search that returns the first WebView among the view's descendants, or null if
     * there is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test fun feedbackSendsTwoAttachmentsByMailAndRefusesOneOverTheLimit() {
        // FileProvider keeps its roots for the whole JVM, while each test has a cache folder of its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registers an activity that handles ACTION_SEND for message/rfc822, so the feedback mail
        // intent resolves to it instead of hitting the no-mail path.
        val mailApp = ComponentName("mail.stand.in", "mail.stand.in.Compose")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("message/rfc822") })
        }
        show()
        open("问题反馈")
        // The form scrolls under the send row: bring the pickers above it first.
        rule.onNodeWithTag("ios-sheet").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 2_000f) }
        rule.onNodeWithText("添加文件").performClick()
        // Two small files (1,000 + 2,000 bytes) are accepted as attachments.
        pick(file("a.png", 1_000), file("b.txt", 2_000))
        rule.onNodeWithText("添加图片/视频").performClick()
        // 21 shl 20 is 22,020,096 bytes, over the 20MB total, so the picked video is refused with
        // the size message.
        pick(file("big.mp4", 21L shl 20))
        waitFor("附件总大小不能超过20MB")
        rule.onNodeWithTag("feedback-description").performTextInput("翻页卡住")
        rule.onNodeWithText("发送反馈").performClick()
        // generateSequence drains the started intents until it returns null. Intents other than
        // the chooser are skipped.
        var chooser: Intent? = null
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper();
            chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the mail intent. Its stream must be served under the feedback
        // FileProvider authority.
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.tordelix.android.feedback", stream.authority)
        // Exactly one zip must exist. It holds the text plus two numbered entries, which shows the
        // refused video was left out and attachments are renamed by position.
        val zip = File(activity.cacheDir, "feedback_exports").listFiles()!!.single()
        ZipFile(zip).use { entries ->
            assertEquals(listOf("feedback.txt", "1-attachment", "2-attachment"), entries.entries().toList().map { it.name })
            assertTrue(entries.getInputStream(entries.getEntry("feedback.txt")).reader().readText().contains("翻页卡住"))
        }
        // A chip's remove mark drops that attachment.
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("删除"))[0].performClick()
        // Removing one chip must leave exactly one remove mark.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("删除")).fetchSemanticsNodes().size == 1 }
    }

    /**
     * No mail activity is registered here, so sending falls back to exporting the zip.
     */
    @Test fun feedbackWithoutMailAppSavesTheZipToAPickedDocument() {
        show()
        open("问题反馈")
        rule.onNodeWithTag("feedback-description").performTextInput("无法导入")
        rule.onNodeWithText("发送反馈").performClick()
        waitFor("未找到邮件应用")
        rule.onNodeWithText("导出附件").performClick()
        rule.waitForIdle()
        val target = Uri.parse("content://documents.stand.in/feedback.zip")
        val saved = ByteArrayOutputStream()
        // The output stream is registered before the result is delivered, so the export writes
        // into `saved`.
        shadowOf(activity.contentResolver).registerOutputStream(target, saved)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(target))
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ToastManager.message.value?.text == "反馈附件已导出" }
        // Only the first entry is checked; it must be the feedback text.
        ZipInputStream(saved.toByteArray().inputStream()).use { assertEquals("feedback.txt", it.nextEntry!!.name) }
    }

    /**
     * Skips the test unless an update source is configured. It then writes the manifest file the
     * check reads and opens the update entry. The default checksum is "ab" repeated, which gives
     * 64 characters.
     */
    private fun serve(code: Long, sha256: String = "ab".repeat(32)) {
        assumeTrue("update stand-in not configured", graph.updates.configured)
        File("target/stubs/update/manifest.json").writeText(
            """{"versionCode":$code,"versionName":"0.1.$code","sha256":"$sha256",""" +
                """"downloadUrl":"https://127.0.0.1:18443/tordelix.apk","notes":"新版说明"}""",
        )
        show()
        open("检查更新")
    }

    @Test fun updateCheckShowsANewerReleaseFromTheStandIn() {
        serve(42)
        // The version name is built from the code, so 42 gives 0.1.42.
        waitFor("发现新版本 0.1.42")
        rule.onNodeWithText("新版说明").assertExists()
        rule.onNodeWithText("下载更新").performClick()
        // Downloading starts an activity on the manifest's download URL and does not fetch the
        // file inside the test.
        assertEquals("https://127.0.0.1:18443/tordelix.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun updateCheckSaysUpToDateAndCloses() {
        // These tests treat version code 41 as not newer.
        serve(41)
        waitFor("已经是最新版本")
        rule.onNodeWithText("确认").performClick()
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(hasText("已经是最新版本")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun updateCheckReportsABadManifest() {
        // A checksum that is not 64 characters makes the check report failure instead of an offer.
        serve(42, sha256 = "not-a-checksum")
        waitFor("无法检查更新，请稍后重试")
    }

    @Test fun clearCacheShowsTheSizeThenTheToast() {
        // A 300,000-byte file is placed in the export cache, so the size shown by the entry
        // contains "300".
        File(activity.cacheDir, "feedback_exports").mkdirs()
        val stale = File(activity.cacheDir, "feedback_exports/old.zip").apply { writeBytes(ByteArray(300_000)) }
        show()
        waitFor("300", substring = true)
        // The toast is dismissed first, so the wait below can only be satisfied by the toast from
        // clearing.
        ToastManager.dismiss()
        open("清理缓存")
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); ToastManager.message.value != null }
        assertEquals("缓存已清理", ToastManager.message.value?.text)
        assertTrue(!stale.exists())
    }
}
