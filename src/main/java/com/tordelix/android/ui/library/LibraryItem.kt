/*
 * Holds one library entry's id, title and two timestamps, with an optional Comic or Nest attached.
 */
package com.tordelix.android.ui.library

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

internal data class LibraryItem(
    val id: String,
    val title: String,
    val created: Long,
    val read: Long,
    val comic: Comic? = null,
    val nest: Nest? = null,
)
