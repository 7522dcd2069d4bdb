/*
 * Draws the whole cloud drive flow over the app from CloudViewModel state. The route page,
 * provider chooser, network service form, authorization page and drive menu each show while their
 * flow holds a value. The rename, unbind, new-collection and choose-collection dialogs are driven
 * by local remembered states set from the menu or the route page. Two effects turn one-off events
 * into actions: each bound event pops back to the root, and each notice becomes an error toast and
 * is then dismissed. The helpers below cover the authorization WebView and a one-line text prompt.
 */
package com.tordelix.android.ui.cloud

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.tordelix.android.app.AppGraph
import com.tordelix.android.app.MainActivity
import com.tordelix.android.clouddrivemanager.CloudAuthorization
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.clouddrivemanager.CloudSource
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.ui.IosBottomConfirmation
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPopoverItem
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * The cloud flow presented over the app: the provider chooser, the sign-in page, the network
 * service form, the file browser and downloads, the drive menu and their dialogs. onPopToRoot runs
 * each time a drive is bound.
 */
@Composable
fun CloudFlowOverlay(
    graph: AppGraph,
    cloud: CloudViewModel,
    onOpenEntry: (String) -> Unit,
    onPopToRoot: () -> Unit,
) {
    val route by cloud.route.collectAsState()
    val browser = cloud.browser.collectAsState()
    val downloads = cloud.downloads.collectAsState()
    val networkForm = cloud.networkForm.collectAsState()
    // remember(graph) keeps one flow instance, so collectAsState does not restart on each
    // recomposition. emptyList shows until the first emission.
    val comics = remember(graph) { graph.comics.comics }.collectAsState(emptyList())
    val nests by remember(graph) { graph.comics.nests }.collectAsState(emptyList())
    val authorization by cloud.authorization.collectAsState()
    val chooser by cloud.providerChooser.collectAsState()
    val notice by cloud.notice.collectAsState()
    val menuDrive by cloud.menuDrive.collectAsState()
    // Local dialog state: the file menu, the drive being renamed or unbound, the file filter text
    // and the two collection dialogs.
    val fileMenu = remember { mutableStateOf(false) }
    val renameDrive = remember { mutableStateOf<CloudDrive?>(null) }
    val unbindDrive = remember { mutableStateOf<CloudDrive?>(null) }
    val fileQuery = remember { mutableStateOf("") }
    val createNest = remember { mutableStateOf(false) }
    val chooseNest = remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current

    // Each bind pops back to the root; the collector reads the latest callback on every event.
    val latestBound = rememberUpdatedState(onPopToRoot)
    // Keyed on cloud, so collection starts once per model and is not restarted when onPopToRoot
    // changes.
    LaunchedEffect(cloud) { cloud.bound.collect(CloudFlowLatestBoundCollector(latestBound)) }
    // Keyed on the notice. Dismissing sets it back to null, so a later notice with the same text
    // changes the key again and still shows.
    LaunchedEffect(notice) {
        notice?.let {
            ToastManager.show(it, ToastKind.ERROR)
            cloud.dismissNotice()
        }
    }

    // The encoded source of every comic already downloaded; a file whose encoding is in this set
    // counts as done.
    val downloadedSources = comics.value.mapNotNull { it.sourceDriveFile }.toSet()
    // For allSelected below: with supported file A (new), supported file C (already downloaded)
    // and unsupported file B, selecting A alone is enough. A list with no supported file is never
    // all selected.
    val current = browser.value
    // Every file that can still be queued is selected.
    val allSelected = current != null && current.files.any { it.supported } && current.files.filter { file ->
        file.supported && CloudSource.encode(current.drive.id, file.id, current.drive.driveType) !in downloadedSources
    }.all { it.id in current.selected }

    // Full-screen pages leave as soon as their state clears (no exit motion to wait for).
    route?.let { shown ->
        CloudFlowRoutePage(
            cloud, networkForm, shown, downloads, comics, graph, onOpenEntry, browser, fileMenu, allSelected,
            downloadedSources, renameDrive, unbindDrive, fileQuery, focus, createNest, chooseNest,
        )()
    }

    // Unit.takeIf turns the flag into the value IosPresentation expects: Unit shows the sheet,
    // null hides it. The dismiss action is remembered per model.
    IosPresentation(Unit.takeIf { chooser }) {
        IosSheet(onDismiss = remember(cloud) { CloseProviderChooserAction(cloud) }) {
            with(remember(cloud) { CloudFlowSheetContent(cloud) }) { Content() }
        }
    }

    // While the form shows, back closes it.
    networkForm.value?.let { form ->
        Box(Modifier.fillMaxSize()) {
            BackHandler { cloud.closeNetwork() }
            CloudFlowNetworkContent(form, cloud).Content()
        }
    }

    // key(auth) discards the page's remembered state and its WebView whenever a new authorization
    // replaces the old one.
    authorization?.let { auth -> key(auth) { AuthorizationPage(auth, cloud) } }

    // menuDrive is itself the value: a drive shows the menu and null hides it.
    IosPresentation(menuDrive) { drive ->
        IosPanel(onDismiss = { cloud.dismissMenu() }) {
            Text(drive.name, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), color = IosPalette.text,
                style = iosText(17, FontWeight.SemiBold), textAlign = TextAlign.Center)
            // Every item dismisses the menu before acting.
            IosPopoverItem("打开") { cloud.dismissMenu(); cloud.open(drive) }
            IosPopoverItem("重命名") { cloud.dismissMenu(); renameDrive.value = drive }
            // Network services are edited and other drives are re-authorized; both go through bind
            // with the drive's id and type.
            IosPopoverItem(if (CloudDriveKind.network(drive.driveType)) "编辑" else "重新授权") {
                cloud.dismissMenu(); cloud.bind(drive.id, drive.driveType)
            }
            // This only opens the confirmation; nothing is removed yet.
            IosPopoverItem("解绑网盘") { cloud.dismissMenu(); unbindDrive.value = drive }
        }
    }

    IosPresentation(renameDrive.value) { drive ->
        TextInputPanel("重命名", drive.name, { renameDrive.value = null }) { name ->
            renameDrive.value = null
            // The panel closes before the rename is sent; the name arrives trimmed and not blank.
            cloud.rename(drive, name)
        }
    }
    IosPresentation(unbindDrive.value) { drive ->
        IosPanel(onDismiss = { unbindDrive.value = null }) {
            // The question differs for network services and drives. Confirming clears the dialog,
            // then unbinds.
            IosBottomConfirmation(
                tr(if (CloudDriveKind.network(drive.driveType)) "断开此服务？" else "解绑此网盘？"),
                onCancel = { unbindDrive.value = null },
                onConfirm = {
                    unbindDrive.value = null
                    cloud.unbind(drive)
                },
                confirmText = "解绑",
            )
        }
    }
    // Asks for a name; confirming creates the collection and downloads into it.
    IosPresentation(Unit.takeIf { createNest.value }) {
        TextInputPanel("新漫画集名称", "", { createNest.value = false }) { name ->
            createNest.value = false
            cloud.createNestAndDownload(name)
        }
    }
    IosPresentation(Unit.takeIf { chooseNest.value }) {
        IosSheet(onDismiss = { chooseNest.value = false }) {
            Text(tr("移动到"), Modifier.padding(20.dp), color = IosPalette.text, style = iosText(20, FontWeight.SemiBold))
            // With no collections, a placeholder shows and there are no items.
            if (nests.isEmpty()) CloudEmpty("还没有漫画集", Modifier.padding(24.dp))
            nests.forEach { nest ->
                IosPopoverItem(nest.name) {
                    chooseNest.value = false
                    // Picking a collection closes the sheet and downloads into that collection's
                    // id.
                    cloud.download(nest.id)
                }
            }
        }
    }
}

/**
 * The provider's sign-in page. The WebView hands the redirect to the client, which finishes the
 * authorization; closing cancels it.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun AuthorizationPage(auth: CloudAuthorization, cloud: CloudViewModel) {
    // Used to reach MainActivity for the sign-in start record below.
    val context = LocalContext.current
    // Holds the WebView the factory creates, for the retry action and the disposer.
    val web = remember { mutableStateOf<WebView?>(null) }
    // These three are keyed on auth and handed to the WebView client, which receives the
    // completion, loading and failure flags.
    val completed = remember(auth) { mutableStateOf(false) }
    val loading = remember(auth) { mutableStateOf(true) }
    val failed = remember(auth) { mutableStateOf(false) }
    // One remembered cancel action serves both the back gesture and the close icon.
    val cancel = remember(cloud) { CancelAuthorizationAction(cloud) }
    // The sign-in start, for the app's report of the OAuth return.
    LaunchedEffect(auth) {
        (context as? MainActivity)?.oauthStart = Triple(auth.driveType, System.currentTimeMillis(), auth.expectedDriveId.orEmpty())
    }
    // Keyed on auth, so the dispose step runs when the page leaves or the authorization changes,
    // and it receives the WebView holder.
    DisposableEffect(auth) { WebViewDisposer(web) }
    BackHandler(onBack = cancel)
    Column(Modifier.fillMaxSize().background(IosPalette.background).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Close, tr("取消"), Modifier.size(44.dp).testTag("cloud-auth-cancel").iosClick(cancel).padding(10.dp), tint = IosPalette.text)
            Text(tr("授权${CloudDriveKind.name(auth.driveType)}"), Modifier.weight(1f), color = IosPalette.text,
                style = iosText(16, FontWeight.SemiBold), textAlign = TextAlign.Center)
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // The spinner shows while loading and hides once a load has failed.
                if (loading.value && !failed.value) CircularProgressIndicator(Modifier.size(20.dp), color = IosPalette.text, strokeWidth = 2.dp)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The factory runs once per view. It enables JavaScript and DOM storage for the
            // sign-in page and loads the authorization URL.
            AndroidView(
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // The client gets the finish action and the three states.
                        webViewClient = CloudAuthorizationClient(auth, FinishAuthorizationAction(cloud), completed, loading, failed)
                        loadUrl(auth.url.toString())
                        // Stored so retry can reload the page and the disposer can reach the view.
                        web.value = this
                    }
                },
                modifier = Modifier.fillMaxSize().testTag("cloud-auth-web"),
            )
            // A failure covers the WebView with a message. Retry clears the flag and reloads the
            // current page.
            if (failed.value) {
                Column(Modifier.fillMaxSize().background(IosPalette.background), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(tr("页面加载失败，请检查网络后重试"), color = IosPalette.placeholder, style = iosText(14))
                    Text(tr("重试"), Modifier.padding(12.dp).iosClick { failed.value = false; web.value?.reload() }, color = IosPalette.text, style = iosText(15, FontWeight.SemiBold))
                }
            }
        }
    }
}

/**
 * A one-line text prompt in a bottom panel; blank input cannot be confirmed.
 */
@Composable
private fun TextInputPanel(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Remembered without a key, so initial is used only on the first composition and later edits
    // are kept.
    val text: MutableState<String> = remember { mutableStateOf(initial) }
    IosPanel(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicTextField(
                text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(8.dp)).background(IosPalette.background)
                    .padding(horizontal = 12.dp, vertical = 10.dp).testTag("cloud-text-input"),
                textStyle = iosText(16, color = IosPalette.text),
                cursorBrush = SolidColor(IosPalette.text),
                singleLine = true,
            )
        }
        // Blank text is ignored and the panel stays open. Otherwise the trimmed text is confirmed,
        // e.g. "  Comics " gives "Comics".
        IosBottomConfirmation(
            tr(title),
            onCancel = onDismiss,
            onConfirm = { if (text.value.isNotBlank()) onConfirm(text.value.trim()) },
        )
    }
}
