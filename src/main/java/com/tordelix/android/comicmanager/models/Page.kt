/*
 * Immutable page record tied to a comic by comicId, unbookmarked and with null source fields by
 * default.
 */
package com.tordelix.android.comicmanager.models

data class Page(
    val id: String = newId(),
    val comicId: String,
    val index: Long,
    val path: String,
    val width: Int,
    val height: Int,
    val bookmarked: Boolean = false,
    val sourcePage: Int? = null,
    val sourceStart: Double? = null,
    val sourceEnd: Double? = null,
)
