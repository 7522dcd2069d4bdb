/*
 * Reads, writes and clears a stored session; read may throw AccountError.
 */
package com.tordelix.android.account

interface AccountSessionStore {
    @Throws(AccountError::class)
    fun read(): AccountSession?
    fun write(session: AccountSession)
    fun clear()
}
