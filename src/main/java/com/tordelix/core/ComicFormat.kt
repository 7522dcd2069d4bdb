/*
 * Maps supported comic file extensions to formats and tells whether a file name is importable.
 */
package com.tordelix.core

enum class ComicFormat(val extension: String) {
    EPUB("epub"), MOBI("mobi"), AZW3("azw3"), ZIP("zip"), RAR("rar"), PDF("pdf");

    val kindle: Boolean get() = this == MOBI || this == AZW3

    companion object {
        const val selectionMessage = "请选择 EPUB、MOBI、AZW3、ZIP、RAR 或 PDF 漫画文件"
        fun fromFileName(name: String): ComicFormat? {
            // Matching ignores case ("A.ZIP" gives ZIP). A name with no dot yields a suffix that
            // matches no format.
            val suffix = name.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { it.extension == suffix }
        }
        fun supported(name: String): Boolean = fromFileName(name) != null
    }
}
