/*
 * Sorts library items ascending by created; compareValues puts any null first.
 */
package com.tordelix.android.ui.library

internal class CreatedComparator : Comparator<LibraryItem> { override fun compare(a: LibraryItem, b: LibraryItem) = compareValues(a.created, b.created) }
