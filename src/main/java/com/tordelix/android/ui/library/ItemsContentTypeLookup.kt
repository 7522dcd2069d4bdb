/*
 * Turns a per-item content-type function into an index-based one over items.
 */
package com.tordelix.android.ui.library

class ItemsContentTypeLookup(
    val type: (Any?) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = type(items[index])
}
