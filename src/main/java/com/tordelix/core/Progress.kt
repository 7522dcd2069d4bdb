/*
 * Clamps a saved page index into the valid range; an empty document gives 0.
 */
package com.tordelix.core

object Progress {
    fun ordinal(saved: Int, pageCount: Int): Int = saved.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
}
