/*
 * Offers a natural-order comparator for page names, validates and normalizes archive paths, and
 * recognizes image entries by extension.
 */
package com.tordelix.core

object ArchiveImages {
    /**
     * Digit runs compare by numeric value: leading zeros are trimmed, then the shorter run sorts
     * first, then lexical order decides. Other characters compare case-insensitively, so "page2"
     * sorts before "page10" (run length 1 vs 2).
     */
    val naturalOrder = Comparator<String> { a, b ->
        val left = java.text.Normalizer.normalize(a, java.text.Normalizer.Form.NFC)
        val right = java.text.Normalizer.normalize(b, java.text.Normalizer.Form.NFC)
        var i = 0; var j = 0; var result = 0
        while (i < left.length && j < right.length && result == 0) {
            if (left[i] in '0'..'9' && right[j] in '0'..'9') {
                val leftStart = i; val rightStart = j
                while (i < left.length && left[i] in '0'..'9') i++
                while (j < right.length && right[j] in '0'..'9') j++
                val leftDigits = left.substring(leftStart, i).trimStart('0'); val rightDigits = right.substring(rightStart, j).trimStart('0')
                result = leftDigits.length.compareTo(rightDigits.length); if (result == 0) result = leftDigits.compareTo(rightDigits)
            } else { result = left[i].lowercaseChar().compareTo(right[j].lowercaseChar()); i++; j++ }
        }
        // When one name is a prefix of the other, the shorter one sorts first.
        if (result == 0) result = (left.length - i).compareTo(right.length - j)
        // This tie-break keeps distinct names from comparing equal: "p01" and "p1" tie above, and
        // raw comparison puts "p01" first.
        if (result == 0) a.compareTo(b) else result
    }
    @Throws(ComicImportException::class) fun normalize(raw: String): String {
        val value = raw.replace('\\', '/')
        // Rejects absolute paths, control characters and colons.
        if (value.length > 4096 || value.startsWith('/') || value.any { it.code < 0x20 || it == ':' }) fail("")
        // Empty and "." segments are dropped, so "./a//b" becomes "a/b". Any ".." segment is
        // rejected, as is a path left empty.
        val parts = value.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.any { it == ".." }) fail(""); return parts.joinToString("/").ifEmpty { fail("") }
    }
    /**
     * Skips any path with a hidden segment or a __MACOSX folder.
     */
    fun isImage(path: String): Boolean = path.split('/').none { it.startsWith('.') || it == "__MACOSX" } &&
        path.substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    private fun fail(message: String): Nothing = throw ComicImportException(message)
}
