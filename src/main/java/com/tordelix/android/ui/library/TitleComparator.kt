package com.tordelix.android.ui.library

/** 排序比较器——按 title / read / created 升序。 */
internal class TitleComparator<T>(private val c: Comparator<String>) : Comparator<LibraryItem> {
    /**
     * Title ordering and case handling come entirely from c.
     */
    override fun compare(a: LibraryItem, b: LibraryItem) = c.compare(a.title, b.title)
}
