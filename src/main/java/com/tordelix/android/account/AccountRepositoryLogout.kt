/*
 * Logs out remotely when a session exists, then clears local state.
 */
package com.tordelix.android.account

internal suspend fun AccountRepository.logoutBlock() {
    session?.let { api.logout(it.refreshToken) }
    clear()
}
