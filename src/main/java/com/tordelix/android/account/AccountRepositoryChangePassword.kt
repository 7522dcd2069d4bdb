/*
 * Changes the password via an authenticated call, then clears the session.
 */
package com.tordelix.android.account

internal suspend fun AccountRepository.changePasswordBlock(currentPassword: String, newPassword: String) {
    try {
        authenticated { api.changePassword(it, currentPassword, newPassword) }
        clear("密码已修改，请重新登录")
    } catch (error: AccountError) {
        // Only an expired session is cleared here; every error is rethrown.
        if (error.code == "SESSION_EXPIRED") clear(error.message)
        throw error
    }
}
