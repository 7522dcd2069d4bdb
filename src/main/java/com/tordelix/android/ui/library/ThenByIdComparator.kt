package com.tordelix.android.ui.library

/** Secondary sort: when the previous compare gives 0, orders by id ascending. */
internal class ThenByIdComparator(private val previous: Comparator<LibraryItem>) : Comparator<LibraryItem> {
    /**
     * With unique ids, the id tiebreak makes equal keys sort the same way every time.
     */
    override fun compare(a: LibraryItem, b: LibraryItem) =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
