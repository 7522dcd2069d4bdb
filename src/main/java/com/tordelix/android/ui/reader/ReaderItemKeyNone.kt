/*
 * A key function that maps any item to null, so no item gets a key.
 */
package com.tordelix.android.ui.reader

internal object ReaderItemKeyNone : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
