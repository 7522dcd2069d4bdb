/*
 * Shows two bottom sheets: one that loads a fixed online document for a sidebar route inside an
 * embedded WebView, and one that reads bundled license texts from the app's assets. The web sheet
 * builds and configures a single WebView, then loads the route's URL. A WebViewClient writes the
 * result of that load into two shared Compose states, loading and failed. An overlay drawn from
 * those states offers retry or opening the page in an external browser. The license sheet re-reads
 * an asset file each time a different tab is chosen.
 */
package com.tordelix.android.ui.sidebar

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.tordelix.android.R
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Route -> (title, document URL)
private val documentLinks = mapOf(
    "about" to ("关于我们" to "https://docs.example/about"),
    "privacy" to ("隐私政策" to "https://docs.example/privacy"),
    "terms" to ("用户协议" to "https://docs.example/terms")
)

// Updates the loading/failed state from the main frame's load result.
private fun loadingWebViewClient(loading: MutableState<Boolean>, failed: MutableState<Boolean>) = object : WebViewClient() {
    // Only clears the loading flag; failed is left as set by the error callbacks. This callback
    // can also fire after a failed load, so the overlay stays in its failure form.
    override fun onPageFinished(view: WebView, url: String) { loading.value = false }
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors on subresources such as images or scripts are ignored. Only a failure of the
        // top-level page switches the overlay to its failure state.
        if (request.isForMainFrame) { loading.value = false; failed.value = true }
    }
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        // A 404 or 500 on the main document counts as a failure, just like a network error. Status
        // codes below 400 on that document, and any HTTP error on a subresource, leave the state
        // unchanged.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) { loading.value = false; failed.value = true }
    }
}

/**
 * Keeps JavaScript and DOM storage on for the document pages. Blocks file and content URIs,
 * forbids mixed HTTP content, and rejects third-party cookies for this view. Finally it installs
 * the client that reports load state.
 */
private fun hardenWebView(web: WebView, loading: MutableState<Boolean>, failed: MutableState<Boolean>) {
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.settings.allowFileAccess = false
    web.settings.allowContentAccess = false
    web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
    web.webViewClient = loadingWebViewClient(loading, failed)
}

@Composable
fun SidebarWebSheet(
    route: String,
    onLicenses: () -> Unit,
    onDismiss: () -> Unit
) {
    // getValue throws NoSuchElementException for a route that is not one of the three map keys.
    // Callers must only pass "about", "privacy" or "terms".
    val (title, url) = documentLinks.getValue(route)
    val context = LocalContext.current
    val isLoading = remember { mutableStateOf(true) }
    val failedToLoad = remember { mutableStateOf(false) }
    // Holds the WebView created inside AndroidView. The retry button and the dispose step both
    // need it.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // With a Unit key the effect starts once per time the sheet enters composition. Its cleanup
    // runs when the sheet leaves composition. Loading is stopped before destroy() so no further
    // client callbacks arrive. The reference is then cleared so a late retry click finds null
    // rather than a destroyed view.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.apply {
                stopLoading()
                removeAllViews()
                destroy()
            }
            webViewRef.value = null
        }
    }
    IosSheet(onDismiss) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // The settings and client are applied before loadUrl, so the first load
                        // already reports into isLoading and failedToLoad. The view is stored
                        // before that load starts.
                        hardenWebView(this, isLoading, failedToLoad)
                        webViewRef.value = this
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // The opaque white overlay covers the WebView while the page loads or after it fails.
            // This hides a half-drawn page or the WebView's own error page.
            if (isLoading.value || failedToLoad.value) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (isLoading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                            color = IosPalette.text
                        )
                    }
                    // The failure message takes priority over the loading message.
                    Text(
                        tr(if (failedToLoad.value) "页面加载失败，请重试或在浏览器中打开" else "正在加载..."),
                        color = IosPalette.text
                    )
                    if (failedToLoad.value) {
                        IosAction(tr("重试"), modifier = Modifier.fillMaxWidth(), onClick = remember(url) {
                            {
                                // Both flags are reset before loadUrl is called, so the client
                                // callbacks from the new load decide the final state. If the view
                                // has already been disposed, only the flags change.
                                failedToLoad.value = false
                                isLoading.value = true
                                webViewRef.value?.loadUrl(url)
                            }
                        })
                        IosAction(
                            tr("在浏览器中打开"),
                            modifier = Modifier.fillMaxWidth(),
                            onClick = remember(context, url) {
                                {
                                    // startActivity throws when no app can handle the VIEW intent
                                    // for the URL. That case is caught here and reported with an
                                    // error toast instead of crashing.
                                    try {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    } catch (e: Exception) {
                                        ToastManager.show("请先安装可用的浏览器", ToastKind.ERROR)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
        // Footer below the web area. Its navigation-bar padding keeps the close icon clear of the
        // system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Only the about page links to the license sheet, through the onLicenses callback.
            if (route == "about") {
                Text(
                    tr("开源许可"),
                    color = IosPalette.placeholder,
                    style = iosText(12),
                    modifier = Modifier
                        .padding(8.dp)
                        .iosClick(onLicenses)
                )
            }
            IosIcon(R.drawable.ios_close, tr("关闭"), Modifier.iosClick(onDismiss), 50.dp)
        }
    }
}

@Composable
fun LicensesSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Holds the asset file name, not the label. It starts on the first entry of the tab list
    // below.
    var selected by remember { mutableStateOf("libmobi-source.md") }
    // Reads the chosen license document on the IO thread.
    val text by produceState("", selected) {
        // produceState is keyed on selected, so picking another tab cancels the previous read and
        // starts a new one. The read runs on the IO dispatcher. Any failure, such as a missing
        // asset, yields an empty string, so the text area shows nothing instead of crashing.
        // Between a tab change and the end of the read, the text area still shows the previous
        // document's text.
        value = withContext(Dispatchers.IO) {
            runCatching {
                // Files are looked up under the licenses/ folder of the assets. use closes the
                // reader even if readText throws.
                context.assets.open("licenses/$selected").bufferedReader().use { it.readText() }
            }.getOrDefault("")
        }
    }
    IosSheet(onDismiss) {
        Text(
            tr("开源许可"),
            modifier = Modifier.padding(24.dp),
            color = IosPalette.text,
            style = iosText(18, FontWeight.SemiBold)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .horizontalScroll(rememberScrollState())
        ) {
            // Each pair maps an asset file name to its tab label. A tab counts as selected when
            // its file equals selected.
            listOf(
                "libmobi-source.md" to "libmobi",
                "libmobi-LGPL-3.0.txt" to "LGPL-3.0",
                "libmobi-GPL-3.0.txt" to "GPL-3.0",
                "unrar-source.md" to "UnRAR",
                "unrar-license.txt" to "UnRAR License",
                "reader-libraries.md" to "PDF / ZIP / ICU",
                "firebase-libraries.md" to "Firebase"
            ).forEach { (file, label) ->
                IosAction(
                    label,
                    selected = selected == file,
                    modifier = Modifier.widthIn(min = 80.dp),
                    onClick = { selected = file }
                )
            }
        }
        // Takes the remaining height between the tabs and the close button. The text scrolls
        // vertically and can be selected for copying.
        SelectionContainer(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            Text(text, color = IosPalette.text)
        }
        // Closes the sheet through the same onDismiss callback that was passed to IosSheet.
        IosAction(tr("关闭"), modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(24.dp), onClick = onDismiss)
    }
}
