/*
 * Translates UI text from a JSON catalog keyed first by source text, then by language tag. load
 * must run before lookups, or every string falls back to its source text. format looks up a
 * template, converts its placeholders and formats with the language's locale. translate tries an
 * exact catalog entry first. For other languages it then matches known dynamic strings and
 * rebuilds them through format.
 */
package com.tordelix.android.platform

import android.content.Context
import java.util.Locale
import org.json.JSONObject

object UiStrings {
    private var catalog: Map<String, Map<String, String>> = emptyMap()

    @Synchronized fun load(context: Context) {
        // Loading happens only once; an empty catalog file would be re-read on every call.
        if (catalog.isNotEmpty()) return
        val root = JSONObject(context.assets.open("ui-strings.json").bufferedReader().use { it.readText() })
        catalog = root.keys().asSequence().associateWith { key ->
            val values = root.getJSONObject(key)
            values.keys().asSequence().associateWith { values.getString(it) }
        }
    }

    fun format(language: AppLanguage, template: String, vararg args: Any): String =
        String.format(Locale.forLanguageTag(language.tag), positionalTemplate(catalog[template]?.get(language.tag) ?: template), *args)

    fun translate(language: AppLanguage, text: String): String {
        catalog[text]?.get(language.tag)?.let { return it }
        // For Simplified Chinese, unmatched text is returned unchanged, without pattern rewriting.
        if (language == AppLanguage.SimplifiedChinese) return text
        val patterns = listOf(
            "^第\\s*(\\d+)\\s*页$".toRegex() to "第%s页",
            "^(\\d+)册$".toRegex() to "%s册",
            "^跳转到第(\\d+)页$".toRegex() to "跳转到第%s页",
            "^正在导入 (.+) · (\\d+)%$".toRegex() to "正在导入 %s · %s%%",
            "^已导入(\\d+)本，还可添加(\\d+)本（非会员限制5本）\\n占用(.+)，手机剩余空间(.+)$".toRegex() to "已导入%s本，还可添加%s本（非会员限制5本）\n占用%s，手机剩余空间%s",
        )
        for ((pattern, template) in patterns) {
            val match = pattern.matchEntire(text) ?: continue
            // groupValues[0] is the whole match, so drop(1) passes only the captured groups; a
            // page label with 12 supplies ["12"] to its template.
            return format(language, template, *match.groupValues.drop(1).toTypedArray())
        }
        return text
    }

    // Converts Objective-C style "%@" / "%1$@" placeholders to Java's "%s" / "%1$s".
    private fun positionalTemplate(template: String): String =
        template.replace("%@", "%s").replace(Regex("%(\\d+\\$)@"), "%$1s")
}
