/*
 * Holds what inspect returns: trimmed title, author and ordered page images.
 */
package com.tordelix.core

data class EpubDocument(val title: String, val author: String, val pages: List<ImageReference>)
