/*
 * Key function that returns null for every item.
 */
package com.tordelix.android.ui.library

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
