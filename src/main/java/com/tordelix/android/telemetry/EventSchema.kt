/*
 * Filters event parameters against a fixed vocabulary before they are sent. Each key falls into
 * one of three groups: tokens, clamped numbers, or boolean flags. sanitize drops any pair that
 * fits no group, converts the rest to String or Long, and caps the result at 25 entries.
 */
package com.tordelix.android.telemetry

/** Closed event vocabulary. sanitize keeps only known tokens, clamped numbers and boolean flags,
 *  and at most 25 parameters. */
object EventSchema {
    /**
     * Allowed string values for each key. error_code comes from the FailureCode names in
     * lowercase, so it changes whenever that enum changes.
     */
    val tokens =
        mapOf(
            "screen_name" to "library nest sidebar cloud_onboarding cloud_files downloads reader reader_settings pro redemption login account support feedback lab about privacy terms telemetry".split(' ').toSet(),
            "screen_class" to setOf("compose"), "result" to "success failure cancelled launched replayed accepted_pending expired invalid found latest unavailable".split(' ').toSet(),
            "action" to "skip bind login register change_password logout restore redeem buy account pause resume stop start cancel retry create_nest rename_nest delete_nest dissolve_nest rename delete move reorder favorite clear_recent bookmark copy open save share volume_page_turn language".split(' ').toSet(),
            "reason" to "sidebar local_import change_cover export cloud_download controls background manual end".split(' ').toSet(),
            "provider" to setOf("baidu", "webdav", "smb", "pan123", "unknown"), "format" to setOf("epub", "mobi", "azw3", "zip", "rar", "pdf", "unknown"), "source" to setOf("local", "cloud", "open_pro", "login", "restore", "auto", "user"),
            "stage" to setOf("download", "import"), "scope" to setOf("library", "nest", "cloud"), "product_id" to setOf("yearly", "lifetime", "unknown"), "channel" to setOf("xiaohongshu", "wechat", "email", "alipay"), "method" to setOf("password"),
            "page_mode" to setOf("curl", "slide", "scroll"), "direction" to setOf("ltr", "rtl", "vertical"), "tier" to setOf("free", "yearly", "lifetime", "unknown"), "auth_state" to setOf("guest", "signed_in"),
            "window_class" to setOf("compact", "medium", "expanded"), "app_language" to setOf("zh-Hans", "zh-Hant", "en", "ja", "ko", "ru", "it"), "build_channel" to setOf("release", "test"), "error_code" to FailureCode.entries.map { it.name.lowercase() }.toSet(),
            "setting" to "page_mode direction dual_pages split_horizontal trim webtoon_width animation auto_interval brightness background tap_next apply_all".split(' ').toSet(),
            "size_bucket" to setOf("small", "medium", "large", "huge"), "query_length_bucket" to setOf("short", "medium", "long"),
        )
    /**
     * Inclusive Long range for each numeric key. schema_version is pinned to exactly 1.
     */
    private val numbers = mapOf("schema_version" to 1L..1, "duration_ms" to 0L..86_400_000L, "count" to 0L..100_000L, "page_count" to 0L..100_000L, "page_changes" to 0L..100_000L, "unique_pages" to 0L..100_000L, "milestone" to 25L..100L, "retry_count" to 0L..1_000L, "seconds_since_launch" to 0L..86_400L)
    /**
     * Boolean keys, which are sent as 1 or 0.
     */
    private val flags = setOf("in_nest", "more", "enabled", "replayed", "active")
    fun sanitize(values: Map<String, Any?>): Map<String, Any> =
        values.mapNotNull { (key, value) ->
            when {
                // A token key whose value is outside its set drops the pair, because token keys
                // belong to no other group.
                key in tokens && value is String && value in tokens.getValue(key) -> key to value
                // A milestone other than 25, 50, 75 or 100 is dropped here. Allowed values go on
                // to the numeric branch.
                key == "milestone" && value is Number && value.toLong() !in setOf(25L, 50L, 75L, 100L) -> null
                // NaN and infinite values are dropped. Fractions are truncated and then clamped,
                // so duration_ms 3.7 becomes 3 and 100_000_000 becomes 86_400_000.
                key in numbers && value is Number && value.toDouble().let { it.isFinite() } -> key to value.toLong().coerceIn(numbers.getValue(key))
                // take(25) applies after filtering, keeping the first 25 valid pairs in input
                // order.
                key in flags && value is Boolean -> key to if (value) 1L else 0L
                else -> null
            }
        }.take(25).toMap()
}
