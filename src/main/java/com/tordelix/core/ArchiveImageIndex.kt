/*
 * Screens archive entries one at a time as they are read, normalizing each path and enforcing
 * limits on entry count, per-entry size and total expanded size. Image paths are collected along
 * the way, and ordered() returns them naturally sorted once every entry has been added.
 */
package com.tordelix.core

class ArchiveImageIndex(private val limits: ImportLimits = ImportLimits()) {
    private val paths = hashSetOf<String>(); private val images = arrayListOf<String>(); private var expanded = 0L
    @Throws(ComicImportException::class) fun add(raw: String, size: Long, directory: Boolean): String? {
        if (paths.size >= limits.maxEntries) throw ComicImportException("压缩包条目过多")
        val path = ArchiveImages.normalize(raw)
        // Duplicates are judged after normalization, so "a\b" and "a/b" collide. The path stays
        // registered even if a later size check throws.
        if (!paths.add(path)) throw ComicImportException("")
        if (size < 0L || size > limits.maxEntryBytes) throw ComicImportException("单个资源过大或长度无效")
        // Subtracting rather than adding avoids Long overflow. Directories and non-images also
        // count toward the expanded total.
        if (size > limits.maxExpandedBytes - expanded) throw ComicImportException("压缩包展开后超过上限")
        expanded += size
        if (!directory && ArchiveImages.isImage(path)) {
            if (images.size >= limits.maxImages) throw ComicImportException("压缩包图片数量超过上限"); images += path; return path
        }
        return null
    }
    @Throws(ComicImportException::class) fun ordered(): List<String> {
        if (images.isEmpty()) throw ComicImportException("压缩包中未找到漫画图片"); return images.sortedWith(ArchiveImages.naturalOrder)
    }
}
