package com.tordelix.android.ui.cloud

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tordelix.android.app.MainActivity
import com.tordelix.android.account.AccountApi
import com.tordelix.android.account.AccountMembership
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.clouddrivemanager.NetworkService
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.runBlocking
import com.tordelix.android.ui.ToastManager
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The cloud flow's jobs, each from CloudFlowOverlay through CloudViewModel against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TordeLixApplication::class)
class CloudFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val graph get() = (rule.activity.application as TordeLixApplication).graph
    private lateinit var cloud: CloudViewModel

    private fun show() {
        cloud = CloudViewModel(graph)
        rule.runOnUiThread { rule.activity.setContent { CloudFlowOverlay(graph, cloud, {}, {}) } }
    }

    // Work that finishes on other threads resumes on the main looper, which the wait runs.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); condition() }
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(tag: String) { until { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }; rule.onNodeWithTag(tag).performClick() }

    private fun webView(view: View = rule.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /** Follows the sign-in page to the stand-in, as a browser would, and hands its redirect to the WebView's client. */
    private fun signIn(account: String = "alice") {
        until { cloud.authorization.value != null && webView() != null }
        val url = URL(cloud.authorization.value!!.url.toString() + "&account=$account").openConnection() as HttpURLConnection
        url.instanceFollowRedirects = false
        val redirect = url.getHeaderField("Location")
        rule.runOnUiThread { webView()!!.let { it.webViewClient.onPageStarted(it, redirect, null) } }
    }

    @Test fun providerChooserOpensSignInAndCancels() {
        show()
        rule.runOnUiThread { cloud.chooseProvider() }
        waitText("123网盘")
        rule.onNodeWithText("123网盘").performClick()
        until { cloud.authorization.value?.driveType == 5 && !cloud.providerChooser.value }
        click("cloud-auth-cancel")
        until { cloud.authorization.value == null }
    }

    @Test fun bindsBothProvidersBrowsesAndRefusesAnotherUserOnReauthorization() {
        show()
        for ((type, name) in listOf(1 to "alice", 5 to "alice123")) {
            until { webView() == null }
            rule.runOnUiThread { cloud.bind(driveType = type) }
            signIn()
            until { cloud.browser.value?.drive?.driveType == type }
            assertEquals(name, cloud.browser.value!!.drive.name)
            until { cloud.browser.value!!.files.any { it.name == "Comics" } }
            rule.runOnUiThread { cloud.openDirectory(cloud.browser.value!!.files.first { it.name == "Comics" }) }
            // Two entries a page: load more until the listing ends.
            until { cloud.browser.value!!.files.isNotEmpty() && !cloud.browser.value!!.loading }
            while (cloud.browser.value!!.cursor != null) {
                rule.runOnUiThread { cloud.load(more = true) }
                until { !cloud.browser.value!!.loading }
            }
            assertEquals(setOf("More", "Alpha.zip", "Beta.zip", "Gamma.zip"), cloud.browser.value!!.files.map { it.name }.toSet())
        }
        val drive = cloud.browser.value!!.drive
        rule.runOnUiThread { cloud.bind(drive.id, drive.driveType) }
        signIn("bob")
        until { ToastManager.message.value?.text == "请选择原来的123网盘账号重新授权" }
    }

    @Test fun webDavServiceRefusesAWrongPasswordThenConnectsAndBrowses() {
        show()
        rule.runOnUiThread { cloud.bind(driveType = 2) }
        click("network-field-地址")
        rule.onNodeWithTag("network-field-地址").performTextInput("http://127.0.0.1:18081/dav")
        until { cloud.networkForm.value?.path == "/dav" }
        rule.onNodeWithTag("network-field-用户名").performTextInput("reader")
        rule.onNodeWithTag("network-field-密码").performTextInput("wrong")
        click("network-connect")
        until { cloud.networkForm.value?.error == "用户名或密码错误，请检查后重试" }
        rule.runOnUiThread { cloud.updateNetwork(cloud.networkForm.value!!.copy(password = "reader-pass")) }
        click("network-connect")
        until { cloud.networkForm.value == null && cloud.browser.value?.files?.any { it.name == "Solo.zip" } == true }
    }

    /** Signs up at the gateway stand-in; only this test's own handler reports the membership paid. */
    private fun member(paid: Boolean) = runBlocking {
        val accounts = graph.accounts
        val gateway = accounts.api
        val field = accounts.javaClass.getDeclaredField("api").apply { isAccessible = true }
        field.set(accounts, object : AccountApi by gateway {
            override suspend fun membership(accessToken: String): AccountMembership =
                gateway.membership(accessToken).let { if (paid) it.copy(active = true, isLifetime = true) else it }
        })
        accounts.register("139" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999), "password-1")
    }

    @Test fun smbDownloadNeedsMembershipThenImportsIntoTheLibrary() {
        show()
        val form = NetworkServiceForm(type = 4, address = "127.0.0.1", path = "comics", username = "reader", password = "reader-pass")
        rule.runOnUiThread { cloud.bind(driveType = 4); cloud.updateNetwork(form); cloud.connectNetwork() }
        until { cloud.browser.value?.files?.any { it.name == "Solo.zip" } == true }
        val solo = cloud.browser.value!!.files.first { it.name == "Solo.zip" }
        member(paid = false)
        rule.runOnUiThread { cloud.select(solo); cloud.download() }
        until { graph.access.wall.value != null }
        rule.runOnUiThread { graph.access.dismiss(graph.access.wall.value!!.id) }
        member(paid = true)
        rule.runOnUiThread { cloud.download() }
        until { runBlocking { graph.comics.dao.comicForSource(cloud.downloads.value.firstOrNull()?.sourceKey ?: "") } != null }
        until { cloud.downloads.value.single().state == "completed" }
    }
}
