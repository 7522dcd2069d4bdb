package com.tordelix.android.ui

import android.view.View
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

/**
 * The single root host. Shows ToastManager's current message in a popup anchored to the most
 * recently registered, still attached anchor view, falling back to this composition's view.
 * The popup is dismissed when there is no message or the lifecycle is below RESUMED.
 */
@Composable
fun IosToastHost() {
    val fallback = LocalView.current
    val anchors by ToastManager.anchors.collectAsState()
    // Newest registration wins; entries whose weak view is cleared or no longer attached are
    // skipped, so an older anchor takes over.
    val latestAnchorView = anchors.asReversed().firstNotNullOfOrNull {
        it.view.get()?.takeIf { view -> view.isAttachedToWindow }
    }
    val anchorView = latestAnchorView ?: fallback
    val msg by ToastManager.message.collectAsState()
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val text = msg?.let { tr(it.text) }
    val bg = IosPalette.background.toArgb()
    val fg = IosPalette.text.toArgb()
    val dark = isSystemInDarkTheme()
    // A new popup is built whenever the anchor changes; the effect below dismisses the previous
    // one.
    val popup = remember(anchorView) { ToastPopup(anchorView) }

    DisposableEffect(popup) { onDispose { popup.dismiss() } }

    // Colors and theme are keys so a theme switch re-shows the popup restyled; lifecycle is a key
    // so pausing hides it.
    LaunchedEffect(popup, msg, text, bg, fg, dark, lifecycleState) {
        if (msg == null || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) popup.dismiss()
        else popup.show(text!!, msg!!.kind, bg, fg)
    }
}

/**
 * Registers this composition's view as a toast anchor while it is attached and its presentation
 * is visible; when no anchor is registered, the root host's view remains the fallback.
 */
@Composable
fun IosToastAnchor() {
    val view = LocalView.current
    // Identity for this registration, so detach removes only this anchor's entry.
    val token = remember(view) { Any() }
    val presentation = LocalPresentation.current
    // Outside any presentation counts as visible.
    val active = presentation?.visible != false
    // Keyed on active: hiding the presentation disposes this effect, which detaches the anchor.
    DisposableEffect(view, token, active) {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(anchor: View) {
                if (active) ToastManager.attach(token, anchor)
            }

            override fun onViewDetachedFromWindow(anchor: View) {
                ToastManager.detach(token)
            }
        }
        if (active) {
            view.addOnAttachStateChangeListener(listener)
            if (view.isAttachedToWindow) ToastManager.attach(token, view)
        }
        onDispose {
            view.removeOnAttachStateChangeListener(listener)
            ToastManager.detach(token)
        }
    }
}
