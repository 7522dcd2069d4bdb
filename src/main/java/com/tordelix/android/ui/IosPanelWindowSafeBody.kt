/*
 * Gives the panel a full-size constraint box that is inset by the safe-drawing area and the
 * keyboard. As a result, the maxHeight that IosPanelContent caps against excludes system bars and
 * the IME.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun BoxScope.IosPanelWindowSafeBody(
    alignment: Alignment,
    motion: ModalMotion,
    content: @Composable ColumnScope.() -> Unit,
    panelHeight: MutableIntState,
) {
    // The padding order matters. Compose inset padding consumes what it applies, so imePadding
    // after safeDrawingPadding adds only the part of the keyboard not already covered.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
        content = { IosPanelContent(alignment, motion, content, panelHeight) },
    )
}
