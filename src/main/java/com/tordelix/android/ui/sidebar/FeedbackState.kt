/*
 * Snapshot of the feedback screen: the staged attachments, whether an operation is running, and
 * the last error.
 */
package com.tordelix.android.ui.sidebar

internal data class FeedbackState(
    val attachments: List<FeedbackAttachment> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)
