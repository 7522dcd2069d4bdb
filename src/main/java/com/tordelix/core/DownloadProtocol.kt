/*
 * Decides from a resumed HTTP response and the saved progress whether to append, restart, treat
 * the file as complete, or retry without a Range header. The action method checks status-specific
 * invariants with require, so a mismatch throws IllegalArgumentException instead of returning an
 * action. The other helpers parse or filter raw header values.
 */
package com.tordelix.core

/** Pure HTTP semantics for resumable downloads. */
object DownloadProtocol {
    enum class Action { APPEND, RESTART, COMPLETE, RETRY_WITHOUT_RANGE }
    data class Range(val start: Long, val end: Long, val total: Long)

    fun contentRange(value: String?): Range? = value
        ?.let { Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(it.trim()) }
        ?.destructured?.let { (start, end, total) -> Range(start.toLongOrNull() ?: return null, end.toLongOrNull() ?: return null, total.toLongOrNull() ?: return null) }
        ?.takeIf { it.start >= 0 && it.end >= it.start && it.total > it.end }

    fun action(status: Int, offset: Long, expected: Long, contentRange: String?, length: Long?, previousEtag: String?, responseEtag: String?, previousModified: String?, responseModified: String?): Action {
        require(offset >= 0 && expected > 0 && offset <= expected) { "Invalid download length" }
        return when (status) {
            // A 200 means the range was not honoured, so the download restarts from zero. Any
            // declared length must still equal expected.
            200 -> { require(length == null || length == expected) { "Remote file length changed" }; Action.RESTART }
            206 -> {
                val range = contentRange(contentRange) ?: throw IllegalArgumentException("Missing or invalid Content-Range")
                // For offset 500 and expected 1000, the response must report "bytes 500-…/1000".
                require(range.start == offset && range.total == expected) { "Remote range does not match saved progress" }
                length?.let { require(it == range.end - range.start + 1) { "Partial response length mismatch" } }
                // An ETag mismatch is detected only when both the saved and the response ETag are
                // present.
                require(previousEtag == null || responseEtag == null || previousEtag == responseEtag) { "Remote file entity changed" }
                // Last-Modified is compared only when no ETag was saved, and is skipped if either
                // side is missing.
                require(previousEtag != null || previousModified == null || responseModified == null || previousModified == responseModified) { "Remote file entity changed" }
                Action.APPEND
            }
            416 -> {
                val sizeFromHeader = contentRange?.let { Regex("bytes \\*/(\\d+)").matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull() }
                // COMPLETE requires all bytes to be saved, the same reported size and a matching
                // validator. Without validators the result is always a retry.
                if (offset == expected && sizeFromHeader == expected && ((previousEtag != null && previousEtag == responseEtag) || (previousEtag == null && previousModified != null && previousModified == responseModified))) Action.COMPLETE
                else Action.RETRY_WITHOUT_RANGE
            }
            else -> throw IllegalArgumentException("Unexpected download status: $status")
        }
    }

    /**
     * Keeps only quoted tags of 2 to 1024 characters. Weak W/"…" tags fail the leading-quote
     * check.
     */
    fun strongEtag(value: String?): String? = value?.trim()?.takeIf { it.length in 2..1024 && it.startsWith('"') && it.endsWith('"') && '\r' !in it && '\n' !in it }
    /**
     * Returns the value lowercased when it is exactly 32 hex digits, and null otherwise.
     */
    fun sourceMd5(value: String): String? = value.takeIf { it.matches(Regex("[0-9a-fA-F]{32}")) }?.lowercase()
}
