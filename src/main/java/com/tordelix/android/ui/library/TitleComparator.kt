package com.tordelix.android.ui.library

/** Orders library items by title alone, with the given title comparator. */
internal class TitleComparator(private val titles: Comparator<String>) : Comparator<LibraryItem> {
    /**
     * Title ordering and case handling come entirely from titles.
     */
    override fun compare(a: LibraryItem, b: LibraryItem) = titles.compare(a.title, b.title)
}
