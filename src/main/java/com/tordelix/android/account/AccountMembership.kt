package com.tordelix.android.account

/**
 * Read-only membership status.
 */
data class AccountMembership(
    val accountId: String,
    val active: Boolean,
    val expiresAt: Long? = null,
    val isLifetime: Boolean = false,
    val serverTime: Long = 0L,
)
