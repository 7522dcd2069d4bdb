package com.tordelix.android.ui.library

/** Secondary sort: when the previous compare gives 0, orders by title ascending. */
internal class ThenByTitleComparator(private val previous: Comparator<LibraryItem>) : Comparator<LibraryItem> {
    /**
     * The title tiebreak uses natural String order, not a custom comparator.
     */
    override fun compare(a: LibraryItem, b: LibraryItem) =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.title, b.title)
}
