/*
 * Immutable snapshot of the sidebar's cache size, clear and update-check progress, fetched release
 * and error messages.
 */
package com.tordelix.android.ui.sidebar

import com.tordelix.android.platform.AppRelease

data class SidebarState(
    val clearCount: Int = 0,
    val cacheBytes: Long = 0,
    val clearing: Boolean = false,
    val checking: Boolean = false,
    val release: AppRelease? = null,
    val updateError: String? = null,
    val cacheError: String? = null,
)
