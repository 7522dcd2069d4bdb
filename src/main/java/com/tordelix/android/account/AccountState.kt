/*
 * Snapshot of account, connection and optional message; the defaults describe a guest.
 */
package com.tordelix.android.account

data class AccountState(
    val account: Account? = null,
    val connection: AccountConnection = AccountConnection.GUEST,
    val message: String? = null
)
