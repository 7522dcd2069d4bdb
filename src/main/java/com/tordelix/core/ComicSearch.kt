/*
 * Matches comic titles against a query: first by plain case-insensitive substring, then through
 * cached simplified-Chinese and toneless-pinyin forms of the title.
 */
package com.tordelix.core

import com.ibm.icu.text.Transliterator
import java.util.LinkedHashMap

object ComicSearch {
    private val simplified by lazy { Transliterator.getInstance("Traditional-Simplified") }
    private val pinyin by lazy {
        Transliterator.getInstance("Han-Latin; NFD; [:Nonspacing Mark:] Remove; NFC; Lower")
    }
    /**
     * Access-ordered map that evicts its eldest entry past 1024 titles, giving a bounded LRU
     * cache.
     */
    private val cache = object : LinkedHashMap<String, Pair<String, String>>(128, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, String>>?): Boolean = size > 1024
    }

    /**
     * Guards the shared cache and transliterators across threads.
     */
    @Synchronized
    fun matches(title: String, query: String): Boolean {
        if (title.contains(query, ignoreCase = true)) return true
        val needle = query.lowercase()
        val forms = cache.getOrPut(title) {
            simplified.transliterate(title).lowercase() to pinyin.transliterate(title).replace(" ", "")
        }
        // The lowercased query is looked for in the space-free pinyin, and its simplified form in
        // the simplified title.
        return needle in forms.second || simplified.transliterate(needle) in forms.first
    }
}
