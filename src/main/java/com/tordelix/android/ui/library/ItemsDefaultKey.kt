package com.tordelix.android.ui.library

/**
 * Returns null for every item.
 */
object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
