package com.tordelix.android.ui.reader

import com.tordelix.android.comicmanager.models.Page

/**
 * One unit shown by the reader: the [page] it stands for, the [ordinals] it
 * covers and the [sources] pages it renders (by default just [page]).
 */
data class ReaderUnit(val page: Page, val ordinals: List<Int>, val sources: List<Page> = listOf(page))
