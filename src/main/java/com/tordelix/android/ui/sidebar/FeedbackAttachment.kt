/*
 * Holds one staged feedback attachment: its display name, its local copy and that copy's size in
 * bytes.
 */
package com.tordelix.android.ui.sidebar

import java.io.File

internal data class FeedbackAttachment(
    val id: String,
    val name: String,
    val file: File,
    val bytes: Long,
)
