package com.tordelix.android.ui.reader

/** Content type for an `itemsIndexed` call without its own content type: every item gets null. */
internal class ItemContentTypeLookup(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read still throws for an out-of-range index, although the value is discarded.
        items[index]
        return null
    }
}
