/*
 * Sorts comic chapter titles by building a sort key for each title and comparing the keys field by
 * field. ICU collation is used only when two keys tie. The key ranks titles first by a
 * special-section weight, then by a chapter number read from Arabic or Chinese numerals, then by a
 * decimal number, then by a part marker. Each thread gets its own collator instance.
 */
package com.tordelix.core

import com.ibm.icu.text.Collator
import com.ibm.icu.text.RuleBasedCollator
import java.util.Locale

/** Comic chapter title collation: special sections, chapter numbers and parts first, then ICU numeric collation. */
object ComicTitles : Comparator<String> {
    private data class Key(val special: Int, val chapter: Long, val decimal: Double, val part: Int)
    /**
     * Numeric collation compares digit runs by their value, so in the tie-breaker "ch2" sorts
     * before "ch10".
     */
    private val localizedNatural = ThreadLocal.withInitial {
        val collator = Collator.getInstance(Locale.getDefault()) as RuleBasedCollator
        collator.setNumericCollation(true); collator
    }

    override fun compare(a: String, b: String): Int {
        // Keys are rebuilt for both titles on every comparison and are not cached.
        val x = key(a); val y = key(b)
        return compareValuesBy(x, y, Key::special, Key::chapter, Key::decimal, Key::part).takeIf { it != 0 }
            ?: localizedNatural.get().compare(a, b)
    }

    private fun key(title: String): Key {
        val t = title.lowercase()
        // The first marker that matches, in list order, wins. Prologue markers weigh -1000 and
        // sort before plain chapters at 0. Extras and bonus weigh 1000, and covers weigh 2000 and
        // sort last.
        val special = listOf("序章" to -1000, "序" to -1000, "prologue" to -1000, "番外" to 1000, "extra" to 1000, "bonus" to 1000, "cover" to 2000).firstOrNull { t.contains(it.first) }?.second ?: 0
        // Tries the labelled prefixes first, then Chinese numerals after 第, then the first digit
        // run, then the whole title as Chinese numerals. A title with no number gets
        // Long.MAX_VALUE. For example, "第十二话" gives chinese("十二") = 12.
        val chapter = listOf("第\\s*(\\d+)", "ch\\s*(\\d+)", "chapter\\s*(\\d+)", "ep\\s*(\\d+)")
            .firstNotNullOfOrNull { Regex(it).find(t)?.groupValues?.get(1)?.toLongOrNull() }
            ?: Regex("第([零〇一二三四五六七八九两兩十百千万萬亿億]+)").find(t)?.groupValues?.get(1)?.let(ComicTitles::chinese)
            ?: Regex("\\d+").find(t)?.value?.toLongOrNull() ?: chinese(t) ?: Long.MAX_VALUE
        // "ch 12.5" has chapter 12 and decimal 12.5, so it sorts after "ch 12", whose decimal is
        // 0.0. The part is 上/前=1, 中/后=2, 下=3, and 0 with no marker.
        return Key(special, chapter, Regex("\\d+\\.\\d+").find(t)?.value?.toDoubleOrNull() ?: 0.0, when { "上" in t -> 1; "中" in t -> 2; "下" in t -> 3; "前" in t -> 1; "后" in t || "後" in t -> 2; else -> 0 })
    }

    /**
     * Returns null for empty input or for any character that is neither a digit nor a unit.
     */
    private fun chinese(value: String): Long? {
        if (value.isEmpty()) return null
        val digits = "零一二三四五六七八九"; var total = 0L; var section = 0L; var number = 0L
        for (c in value) {
            val digit = when (c) { '两', '兩' -> 2; '〇' -> 0; else -> digits.indexOf(c) }
            when {
                digit >= 0 -> number = digit.toLong()
                else -> {
                    val unit = when (c) { '十' -> 10L; '百' -> 100L; '千' -> 1000L; '万', '萬' -> 10000L; '亿', '億' -> 100000000L; else -> return null }
                    // For "一万二千三百", 万 pushes 10000 into total, 千 adds 2000 to section and 百 adds
                    // 300, for 12300. A bare 十 counts as 10.
                    if (unit >= 10000L) { total += (section + number) * unit; section = 0L } else section += (if (number == 0L) 1L else number) * unit; number = 0L
                }
            }
        }
        return total + section + number
    }
}
