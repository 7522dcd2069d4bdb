/*
 * Turns the mediator's current password request into a prompt shown through IosPresentation, while
 * PasswordDialog holds the typed password and remember-choice state for that request and hands
 * both to ImportPasswordHostBody for layout.
 */
package com.tordelix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tordelix.android.comicimporter.ComicImportPasswordMediator

/**
 * Presents ComicImportPasswordMediator's requests as an iOS-style animated popup.
 */
@Composable
fun ImportPasswordHost() {
    // Collection pauses while the lifecycle is below STARTED, so requests only update the UI when
    // visible.
    val request by ComicImportPasswordMediator.request.collectAsStateWithLifecycle()

    // A null request renders nothing.
    IosPresentation(request) { shown ->
        shown?.let { PasswordDialog(it) }
    }
}

/** The prompt for one request; dismissing it cancels the import. */
@Composable
internal fun PasswordDialog(request: ComicImportPasswordMediator.Request) {
    val focus = remember { FocusRequester() }
    // Keyed on request, so each new request starts with an empty password.
    val password = remember(request) { mutableStateOf("") }
    // Also reset per request, starting unchecked.
    val rememberPassword = remember(request) { mutableStateOf(false) }
    IosPanel(onDismiss = { finish(request, password, rememberPassword, true) }, alignment = Alignment.TopCenter) {
        with(ImportPasswordHostBody(focus, request, password, rememberPassword)) { Content() }
    }
}
