/*
 * Compares indices by the source page each one maps to in sourcePages.
 */
package com.tordelix.android.comicimporter

internal class PdfPageIndexComparator(
    private val sourcePages: List<Int>,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(sourcePages[a], sourcePages[b])
    }
}
