package com.tordelix.android.comicimporter

import java.io.File
import java.util.Comparator

// Orders files by their numeric base name; non-numeric names sort last
class FileNumberComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // "9" sorts before "10" here. Names that fail toIntOrNull, including overflowing numbers,
        // tie with each other.
        val x = a.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        val y = b.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(x, y)
    }
}
