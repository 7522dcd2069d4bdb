/*
 * Holds the reader's comic, null until one is set, and its pages, empty by default.
 */
package com.tordelix.android.ui.reader

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page

data class ReaderState(
    val comic: Comic? = null,
    val pages: List<Page> = emptyList(),
)
