package com.tordelix.core

enum class ComicFormat(val extension: String) {
    EPUB("epub"), MOBI("mobi"), AZW3(""), ZIP("zip"), RAR(""), PDF("pdf");

    val kindle: Boolean get() = this == MOBI || this == AZW3

    companion object {
        const val selectionMessage = ""
        fun fromFileName(name: String): ComicFormat? {
            val suffix = name.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { it.extension == suffix }
        }
        fun supported(name: String): Boolean = fromFileName(name) != null
    }
}
