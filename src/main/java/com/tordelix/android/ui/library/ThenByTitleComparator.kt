package com.tordelix.android.ui.library

/** 二级排序：一级 compare == 0 时按 title 升序。 */
internal class ThenByTitleComparator(private val previous: Comparator<LibraryItem>) : Comparator<LibraryItem> {
    /**
     * The title tiebreak uses natural String order, not a custom comparator.
     */
    override fun compare(a: LibraryItem, b: LibraryItem) =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.title, b.title)
}
