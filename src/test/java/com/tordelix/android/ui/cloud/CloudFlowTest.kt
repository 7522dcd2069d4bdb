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
import com.tordelix.android.account.StandInGateway
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.comicmanager.models.DownloadTask
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.tordelix.android.ui.ToastManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertEquals
import androidx.work.impl.WorkManagerImpl
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** The cloud flow's jobs, each from CloudFlowOverlay through CloudViewModel against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TordeLixApplication::class)
class CloudFlowTest {
    /**
     * Launches MainActivity in the TordeLixApplication named by Config; show then replaces its
     * content with the cloud overlay.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use reads the graph of the current activity's application.
     */
    private val graph get() = (rule.activity.application as TordeLixApplication).graph
    private lateinit var cloud: CloudViewModel

    // WorkManager keeps its instance across Robolectric tests; each test's application gets its own.
    @Before fun freshWorkManager() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Both static fields are cleared by reflection so no instance from an earlier test
            // carries over.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun show() {
        // Each show starts a new view model over the app graph; the overlay's two callbacks do
        // nothing here.
        cloud = CloudViewModel(graph)
        // setContent must run on the UI thread.
        rule.runOnUiThread { rule.activity.setContent { CloudFlowOverlay(graph, cloud, {}, {}) } }
    }

    // Work that finishes on other threads resumes on the main looper, which the wait runs.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); condition() }
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the tag first, because onNodeWithTag fails at once when no node carries it.
     */
    private fun click(tag: String) { until { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }; rule.onNodeWithTag(tag).performClick() }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null when none is
     * shown.
     */
    private fun webView(view: View = rule.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /** Follows the sign-in page to the stand-in, as a browser would, and hands its redirect to the WebView's client. */
    private fun signIn(account: String = "alice") {
        // Needs both the authorization request and its WebView, since the redirect is handed to
        // that WebView's client.
        until { cloud.authorization.value != null && webView() != null }
        val url = URL(cloud.authorization.value!!.url.toString() + "&account=$account").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header holds the callback address for the
        // app to handle.
        url.instanceFollowRedirects = false
        val redirect = url.getHeaderField("Location")
        // onPageStarted is the hook a real page load would call, so the app sees the callback as
        // if the WebView had loaded it.
        rule.runOnUiThread { webView()!!.let { it.webViewClient.onPageStarted(it, redirect, null) } }
    }

    @Test fun providerChooserOpensSignInAndCancels() {
        show()
        rule.runOnUiThread { cloud.chooseProvider() }
        waitText("123网盘")
        rule.onNodeWithText("123网盘").performClick()
        // Picking the provider opens sign-in for drive type 5 and closes the chooser.
        until { cloud.authorization.value?.driveType == 5 && !cloud.providerChooser.value }
        click("cloud-auth-cancel")
        // Cancel clears the pending authorization.
        until { cloud.authorization.value == null }
    }

    @Test fun bindsBothProvidersBrowsesAndRefusesAnotherUserOnReauthorization() {
        show()
        for ((type, name) in listOf(1 to "alice", 5 to "alice123")) {
            // The previous sign-in page must be gone, or webView could find the old one.
            until { webView() == null }
            rule.runOnUiThread { cloud.bind(driveType = type) }
            signIn()
            until { cloud.browser.value?.drive?.driveType == type }
            assertEquals(name, cloud.browser.value!!.drive.name)
            until { cloud.browser.value!!.files.any { it.name == "Comics" } }
            rule.runOnUiThread { cloud.openDirectory(cloud.browser.value!!.files.first { it.name == "Comics" }) }
            // Two entries a page: load more until the listing ends.
            until { cloud.browser.value!!.files.isNotEmpty() && !cloud.browser.value!!.loading }
            // A non-null cursor means the listing has more pages, so each load with more set
            // fetches the next two entries.
            while (cloud.browser.value!!.cursor != null) {
                rule.runOnUiThread { cloud.load(more = true) }
                until { !cloud.browser.value!!.loading }
            }
            // Four names at two a page means the listing took two pages.
            assertEquals(setOf("More", "Alpha.zip", "Beta.zip", "Gamma.zip"), cloud.browser.value!!.files.map { it.name }.toSet())
        }
        val drive = cloud.browser.value!!.drive
        // Binding again with the existing drive id is a re-authorization of that drive.
        rule.runOnUiThread { cloud.bind(drive.id, drive.driveType) }
        signIn("bob")
        // Signing in as another user is refused with a toast asking for the original account of
        // that provider.
        until { ToastManager.message.value?.text == "请选择原来的123网盘账号重新授权" }
    }

    @Test fun webDavServiceRefusesAWrongPasswordThenConnectsAndBrowses() {
        show()
        // A service whose stored settings are gone opens with a notice, not a failure of the app.
        rule.runOnUiThread { cloud.openNetwork(id = "gone") }
        until { cloud.notice.value == "服务配置不可用，请编辑服务重新连接" }
        rule.runOnUiThread { cloud.bind(driveType = 2) }
        // Clicking first waits for the address field and gives it focus before typing.
        click("network-field-地址")
        rule.onNodeWithTag("network-field-地址").performTextInput("http://127.0.0.1:18081/dav")
        // A full URL typed into the address field is split, so its path ends up as /dav.
        until { cloud.networkForm.value?.path == "/dav" }
        rule.onNodeWithTag("network-field-用户名").performTextInput("reader")
        rule.onNodeWithTag("network-field-密码").performTextInput("wrong")
        click("network-connect")
        until { cloud.networkForm.value?.error == "用户名或密码错误，请检查后重试" }
        // Replaces the password in the form state directly, so the whole value becomes the right
        // one in one step.
        rule.runOnUiThread { cloud.updateNetwork(cloud.networkForm.value!!.copy(password = "reader-pass")) }
        click("network-connect")
        // A good login closes the form and opens the browser on the service's files.
        until { cloud.networkForm.value == null && cloud.browser.value?.files?.any { it.name == "Solo.zip" } == true }
    }

    /** Signs up at the gateway stand-in, which answers unpaid; only the tests' own handler reports the membership paid. */
    private fun member(paid: Boolean) {
        if (paid) StandInGateway.signUpPaid(graph.accounts) else runBlocking { graph.accounts.register(StandInGateway.phone(), "password-1") }
    }

    @Test fun smbDownloadNeedsMembershipThenImportsIntoTheLibrary() {
        show()
        // Drive type 4 is filled in straight from a form, so no discovery or typing is needed.
        val form = NetworkServiceForm(type = 4, address = "127.0.0.1", path = "comics", username = "reader", password = "reader-pass")
        rule.runOnUiThread { cloud.bind(driveType = 4); cloud.updateNetwork(form); cloud.connectNetwork() }
        until { cloud.browser.value?.files?.any { it.name == "Solo.zip" } == true }
        val solo = cloud.browser.value!!.files.first { it.name == "Solo.zip" }
        member(paid = false)
        rule.runOnUiThread { cloud.select(solo); cloud.download() }
        // The unpaid account makes the download open the membership wall instead of starting.
        until { graph.access.wall.value != null }
        // The wall is dismissed before paying, so the retry below starts from a closed wall.
        rule.runOnUiThread { graph.access.dismiss(graph.access.wall.value!!.id) }
        member(paid = true)
        rule.runOnUiThread { cloud.download() }
        // Waits until the library holds a comic for the first download's source key.
        until { runBlocking { graph.comics.dao.comicForSource(cloud.downloads.value.firstOrNull()?.sourceKey ?: "") } != null }
        // The comic can appear before the task is marked completed, so the state is waited for
        // separately.
        until { cloud.downloads.value.single().state == "completed" }
    }

    @Test fun panDownloadGoesIntoANewNestAndBaiduDownloads() {
        show()
        member(paid = true)
        rule.runOnUiThread { cloud.bind(driveType = 5) }
        signIn()
        until { cloud.browser.value?.files?.any { it.name == "Solo.zip" } == true }
        // createNestAndDownload makes the nest and downloads the selected file into it.
        rule.runOnUiThread { cloud.select(cloud.browser.value!!.files.first { it.name == "Solo.zip" }); cloud.createNestAndDownload("Cloud nest") }
        until { cloud.downloads.value.singleOrNull()?.state == "completed" }
        val comic = runBlocking { graph.comics.dao.comicForSource(cloud.downloads.value.single().sourceKey) }!!
        // The comic's nestId must point to the nest with the given name.
        assertEquals("Cloud nest", runBlocking { graph.comics.nests.first() }.single { it.id == comic.nestId }.name)
        // Baidu: the download link comes from the file's meta; a plain download lands outside any nest.
        rule.runOnUiThread { cloud.close(); cloud.bind(driveType = 1) }
        signIn()
        until { cloud.browser.value?.drive?.driveType == 1 && cloud.browser.value!!.files.any { it.name == "Solo.zip" } }
        rule.runOnUiThread { cloud.select(cloud.browser.value!!.files.first { it.name == "Solo.zip" }); cloud.download() }
        // Both tasks, the earlier one and this one, must end as completed.
        until { cloud.downloads.value.size == 2 && cloud.downloads.value.all { it.state == "completed" } }
    }

    @Test fun tappingATaskPausesAndResumesItAndCancelRemovesIt() {
        show()
        // The task is written straight to the database and refers to no stored drive.
        val task = DownloadTask(driveId = "gone", sourceKey = "k", fileId = "/Solo.zip", fileName = "Solo.zip", parentId = "/", size = 364, sourceEtag = "e")
        runBlocking { graph.database.cloud().insertDownload(task) }
        rule.runOnUiThread { cloud.openDownloads() }
        click("download-Solo.zip")
        // The first tap on a running task pauses it.
        until { cloud.downloads.value.singleOrNull()?.state == "paused" }
        // Resuming needs membership: unpaid, the wall opens and the task stays paused.
        member(paid = false)
        // The second tap tries to resume, which needs membership.
        click("download-Solo.zip")
        until { graph.access.wall.value != null }
        assertEquals("paused", cloud.downloads.value.single().state)
        rule.runOnUiThread { graph.access.dismiss(graph.access.wall.value!!.id) }
        // Cancel works without membership and removes the task from the list.
        click("download-cancel-Solo.zip")
        until { cloud.downloads.value.isEmpty() }
    }

    /**
     * The shadow replaces NsdManager for this test only, so discovery finds one WebDAV service.
     */
    @Test @Config(shadows = [LanWithOneWebDav::class])
    fun discoveredServiceChipFillsTheForm() {
        show()
        rule.runOnUiThread { cloud.bind(driveType = 2) }
        // The chip's tag joins the service type and the service name with a bar.
        click("network-discovered-_webdav._tcp.|NAS")
        until { cloud.networkForm.value?.address == "127.0.0.1" }
        val form = cloud.networkForm.value!!
        // The form takes its name from the service name, its port as text, and its path from the
        // service's path attribute.
        assertEquals(listOf("NAS", "18081", "/dav"), listOf(form.name, form.port, form.path))
    }
}

/** NSD as Robolectric lacks it: the scan finds one WebDAV service, and resolving hands back its address. */
@Implements(NsdManager::class)
class LanWithOneWebDav {
    /**
     * Only a WebDAV scan finds anything; the service is reported at once, with no
     * discovery-started callback.
     */
    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        if (serviceType == "_webdav._tcp.") listener.onServiceFound(NsdServiceInfo().apply { serviceName = "NAS"; this.serviceType = serviceType })
    }

    @Implementation
    fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        // Fills in host, port and path on the found service and hands it back as resolved.
        listener.onServiceResolved(info.apply { host = InetAddress.getByName("127.0.0.1"); port = 18081; setAttribute("path", "/dav") })
    }

    /**
     * Stopping does nothing and sends no callback.
     */
    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) = Unit
}
