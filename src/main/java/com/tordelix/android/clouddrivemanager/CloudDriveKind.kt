/*
 * Numbers the drive kinds and maps each one to a display label and a root folder id.
 */
package com.tordelix.android.clouddrivemanager

object CloudDriveKind {
    const val BAIDU: Int = 1
    const val WEBDAV: Int = 2
    const val WEBDAV_HTTPS: Int = 3
    const val SMB: Int = 4
    const val PAN123: Int = 5

    /**
     * Any unlisted type gets the generic fallback label.
     */
    fun name(type: Int): String = when (type) {
        BAIDU -> "百度网盘"
        WEBDAV -> "WebDav"
        WEBDAV_HTTPS -> "WebDav(HTTPS)"
        SMB -> "SMB"
        PAN123 -> "123网盘"
        else -> "网盘"
    }

    /**
     * Baidu and the network kinds 2 to 4 start at a slash, while PAN123 and unknown kinds start at
     * zero.
     */
    fun root(type: Int): String = if (type == BAIDU || network(type)) "/" else "0"
    fun network(type: Int): Boolean = type in WEBDAV..(SMB)
}
