/*
 * Lists the supported UI languages with their tags and labels, routes text lookup to UiStrings,
 * and maps a locale tag to a language.
 */
package com.tordelix.android.platform

enum class AppLanguage(val tag: String, val shortName: String, val displayName: String) {
    SimplifiedChinese("zh-Hans", "简", "简体中文"),
    TraditionalChinese("zh-Hant", "繁", "繁體中文"),
    English("en", "A", "English"),
    Japanese("ja", "あ", "日本語"),
    Korean("ko", "가", "한국어"),
    Russian("ru", "Я", "Русский"),
    Italian("it", "ì", "Italiano");

    fun text(value: String): String = UiStrings.translate(this, value)
    fun format(template: String, vararg args: Any): String = UiStrings.format(this, template, *args)

    companion object {
        // Matching ignores case, and the Traditional checks come first because those tags also
        // start with "zh": "zh-TW" gives TraditionalChinese, "zh-CN" gives SimplifiedChinese, and
        // "fr" gives English.
        fun fromTag(tag: String): AppLanguage = when {
            tag.startsWith("zh-Hant", true) || tag.startsWith("zh-TW", true) ||
                tag.startsWith("zh-HK", true) -> TraditionalChinese
            tag.startsWith("zh", true) -> SimplifiedChinese
            else -> entries.firstOrNull { tag.startsWith(it.tag, true) } ?: English
        }
    }
}
