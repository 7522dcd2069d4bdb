/*
 * Immutable named record whose id and createdAt are filled per construction.
 */
package com.tordelix.android.comicmanager.models

data class Nest(
    val id: String = newId(),
    val name: String,
    val createdAt: Long = nowSeconds(),
)
