/*
 * Describes one queued drive-file download: source identifiers, byte progress, HTTP validators and
 * error text.
 */
package com.tordelix.android.comicmanager.models

/**
 * Defaults give a fresh task: random id, state "waiting", stage "download", zero bytes, both
 * timestamps now.
 */
data class DownloadTask(
    val id: String = newId(),
    val driveId: String,
    val sourceKey: String,
    val fileId: String,
    val fileName: String,
    val parentId: String,
    val size: Long,
    val sourceEtag: String,
    val nestId: String? = null,
    val state: String = "waiting",
    val stage: String = "download",
    val downloadedBytes: Long = 0,
    val httpEtag: String? = null,
    val httpLastModified: String? = null,
    val error: String? = null,
    val createdAt: Long = nowSeconds(),
    val updatedAt: Long = nowSeconds()
)
