/*
 * Lists the export formats, each pairing a file extension with its MIME type.
 */
package com.tordelix.android.comicexporter

enum class ComicExportFormat(val extension: String, val mime: String) {
    EPUB("epub", "application/epub+zip"), ZIP("zip", "application/zip"), PDF("pdf", "application/pdf")
}
