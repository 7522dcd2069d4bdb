package com.tordelix.android.ui

import androidx.compose.ui.unit.IntRect

/** A hardware fold / hinge on the display. */
data class WindowFold(
    /** The fold rectangle. */
    val bounds: IntRect,
    val vertical: Boolean,
    /** true → the fold separates the display into two halves. */
    val separating: Boolean,
    /** true → the fold occludes content. */
    val occluding: Boolean,
)
