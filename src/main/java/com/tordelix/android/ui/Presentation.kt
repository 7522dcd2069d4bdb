/*
 * Pairs a visibility flag with an onHidden callback.
 */
package com.tordelix.android.ui

data class Presentation(
    val visible: Boolean,
    val onHidden: () -> Unit,
)
