package com.tordelix.android.ui.library

/** 排序比较器——按 title / read / created 升序。 */
internal class TitleComparator(private val titles: Comparator<String>) : Comparator<LibraryItem> {
    /**
     * Title ordering and case handling come entirely from titles.
     */
    override fun compare(a: LibraryItem, b: LibraryItem) = titles.compare(a.title, b.title)
}
