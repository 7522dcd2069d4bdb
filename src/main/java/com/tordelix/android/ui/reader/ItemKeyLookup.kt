package com.tordelix.android.ui.reader

/** Key lookup for an `itemsIndexed` call: passes each index and its item to [key]. */
internal class ItemKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
