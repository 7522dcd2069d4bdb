/*
 * Sorts library items ascending by read; compareValues puts any null first.
 */
package com.tordelix.android.ui.library

internal class ReadComparator : Comparator<LibraryItem> { override fun compare(a: LibraryItem, b: LibraryItem) = compareValues(a.read, b.read) }
