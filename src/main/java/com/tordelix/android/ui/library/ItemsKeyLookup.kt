/*
 * Maps an index to the key function's result for the item there.
 */
package com.tordelix.android.ui.library

class ItemsKeyLookup(
    val key: (Any?) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
