/*
 * Immutable record of one import job that starts in state "queued" with progress 0 and no error.
 */
package com.tordelix.android.comicmanager.models

data class ImportTask(
    val id: String = newId(),
    val sourceUri: String,
    val displayName: String,
    val nestId: String? = null,
    val sourceDriveFile: String? = null,
    val state: String = "queued",
    val progress: Int = 0,
    val error: String? = null,
    val createdAt: Long = nowSeconds(),
)
