/*
 * Restores a saved session by delegating entirely to account verification.
 */
package com.tordelix.android.account

internal suspend fun AccountRepository.restoreBlock() {
    verifyAccount()
}
