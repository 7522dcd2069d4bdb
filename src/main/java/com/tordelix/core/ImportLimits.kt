/*
 * Bundles overridable import caps; defaults allow 2 GiB input, 4 GiB expanded and 128 MiB per
 * entry.
 */
package com.tordelix.core

data class ImportLimits(
    val maxInputBytes: Long = 2L * 1024 * 1024 * 1024,
    val maxExpandedBytes: Long = 4L * 1024 * 1024 * 1024,
    val maxEntryBytes: Long = 128L * 1024 * 1024,
    val maxDocumentBytes: Long = 8L * 1024 * 1024,
    val maxEntries: Int = 10_000,
    val maxImages: Int = 2_500,
)
