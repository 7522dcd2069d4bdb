/*
 * A cloud file or folder; parentId defaults to zero, the non-network root.
 */
package com.tordelix.android.clouddrivemanager

import com.tordelix.core.ComicFormat

data class CloudFile(
    val id: String,
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val parentId: String = "0",
    val etag: String = "",
    val path: String? = null
) {
    /**
     * Directories never count; files are judged by ComicFormat on the name.
     */
    val supported get() = !isDirectory && ComicFormat.supported(name)
}
