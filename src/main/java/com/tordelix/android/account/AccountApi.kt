package com.tordelix.android.account

import org.json.JSONException

/**
 * The minimal interface of the account API.
 */
interface AccountApi {
    val configured: Boolean
    val origin: String
    suspend fun register(phone: String, password: String): AccountSession
    suspend fun login(phone: String, password: String): AccountSession
    suspend fun logout(refreshToken: String)
    /**
     * Only refresh declares its exceptions, so Java callers must catch AccountError and
     * JSONException here.
     */
    @Throws(AccountError::class, JSONException::class)
    suspend fun refresh(refreshToken: String): AccountSession
    /**
     * Takes the access token, while logout and refresh take the refresh token.
     */
    suspend fun account(accessToken: String): Account
    suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String)
    /** Read-only membership status. By default it throws an [AccountError] with the code "UNAVAILABLE". */
    suspend fun membership(accessToken: String): AccountMembership =
        throw AccountError("UNAVAILABLE", "会员服务暂不可用")
}
