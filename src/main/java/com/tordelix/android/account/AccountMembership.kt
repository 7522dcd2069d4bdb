package com.tordelix.android.account

/**
 * 只读会员状态。
 */
data class AccountMembership(
    val accountId: String,
    val active: Boolean,
    val expiresAt: Long? = null,
    val isLifetime: Boolean = false,
    val serverTime: Long = 0L,
)
