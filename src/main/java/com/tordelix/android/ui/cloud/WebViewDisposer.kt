/*
 * Disposal result for a DisposableEffect: it stops and destroys the held WebView, if there is one.
 */
package com.tordelix.android.ui.cloud

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposer(
    private val web: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        web.value?.let { webView ->
            webView.stopLoading()
            webView.destroy()
        }
        // The state is cleared even when it was already null, so later disposals do nothing.
        web.value = null
    }
}
