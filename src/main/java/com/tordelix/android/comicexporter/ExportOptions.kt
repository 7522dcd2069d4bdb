/*
 * Holds export settings. By default the format is EPUB, separate is true, rtl is false, the PDF
 * scale is 1 and readable names are off.
 */
package com.tordelix.android.comicexporter

data class ExportOptions(
    val format: ComicExportFormat = ComicExportFormat.EPUB, val separate: Boolean = true,
    val rtl: Boolean = false, val pdfScale: Float = 1f, val isReadableNamesEnabled: Boolean = false,
)
