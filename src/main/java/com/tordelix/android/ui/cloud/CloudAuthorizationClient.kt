/*
 * Watches a WebView during cloud drive authorization and stops at the first URL the session
 * recognizes as its callback, reporting that URL once through onCallback. Page events drive three
 * shared Compose states. Loading rises when a page starts and falls when it finishes or fails.
 * Failed records main-frame errors, main-frame HTTP 400+ responses and SSL errors, and completed
 * marks that the callback has been handed off.
 */
package com.tordelix.android.ui.cloud

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.tordelix.android.clouddrivemanager.CloudAuthorization

internal class CloudAuthorizationClient(
    private val session: CloudAuthorization,
    private val onCallback: (Uri) -> Unit,
    private val completed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
    // Intercepts the authorization callback and blocks any non-HTTPS navigation.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return if (request.isForMainFrame && callback(request.url)) true
        else request.url.scheme != "https"
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // The callback is checked here too because loads started with loadUrl skip
        // shouldOverrideUrlLoading. Returning early leaves loading and failed unchanged.
        if (url != null && callback(Uri.parse(url))) return view.stopLoading()
        loading.value = true
        failed.value = false
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loading.value = false
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            failed.value = true
            loading.value = false
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame && response.statusCode >= 400) {
            failed.value = true
            loading.value = false
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
        failed.value = true
        loading.value = false
    }

    /**
     * Returns true for every matching URL, but the completed flag lets onCallback fire only once,
     * even when both hooks see the same callback.
     */
    private fun callback(uri: Uri): Boolean {
        if (!session.matches(uri)) return false
        if (!completed.value) {
            completed.value = true
            onCallback(uri)
        }
        return true
    }
}
