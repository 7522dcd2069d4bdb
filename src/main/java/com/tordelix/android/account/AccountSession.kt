/*
 * Holds an account with its access and refresh tokens and their expiry times.
 */
package com.tordelix.android.account

class AccountSession(
    val account: Account,
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val refreshExpiresAt: Long
) {
    /**
     * Hides tokens from string output.
     */
    override fun toString(): String = "AccountSession(redacted)"
    fun withAccount(value: Account) = AccountSession(value, accessToken, accessExpiresAt, refreshToken, refreshExpiresAt)
}
