/*
 * Holds a fallback author link and a filter that lets only certain https links through.
 */
package com.tordelix.android.purchase

import java.net.URI

object MembershipSales {
    const val AUTHOR_URL = "https://www.xiaohongshu.com/user/profile/000000000000000000000000"

    /**
     * Returns value only if it is https, has no user info or explicit port, and uses one of the
     * three listed hosts, matched exactly and case-sensitively; any parse error or failed check
     * yields AUTHOR_URL.
     */
    fun safeUrl(value: String): String = runCatching {
        val uri = URI(value)
        require(
            uri.scheme == "https" && uri.rawUserInfo == null && uri.port == -1 &&
                uri.host in setOf("www.xiaohongshu.com", "xiaohongshu.com", "xhslink.com")
        )
        value
    }.getOrDefault(AUTHOR_URL)
}
