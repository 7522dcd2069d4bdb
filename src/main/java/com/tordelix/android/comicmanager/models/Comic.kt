package com.tordelix.android.comicmanager.models

/**
 * Timestamps are epoch seconds; createdAt defaults to construction time, and copy() keeps the
 * existing value unless one is passed.
 */
data class Comic(
    val id: String,
    val title: String,
    val author: String = "",
    val format: String,
    val coverPath: String,
    val pageCount: Int,
    val createdAt: Long = nowSeconds(),
    val lastReadAt: Long = 0,
    val lastReadPageIndex: Int = 0,
    val favorite: Boolean = false,
    val nestId: String? = null,
    val nestOrder: Long? = null,
    val readingSourcePage: Int? = null,
    val readingSourceOffset: Double? = null,
    val sourceDriveFile: String? = null,
    val config: ReaderConfig = ReaderConfig()
) {
    /** Built-in comics keep their cover; every comic in this library comes from an import, so none is. */
    val isPreset: Boolean get() = false
}
