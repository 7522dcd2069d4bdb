package com.tordelix.android.account

import org.json.JSONException

/**
 * 账号 API 的最小接口。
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
    /** 只读会员状态。默认抛出错误码为 "UNAVAILABLE" 的 [AccountError]。 */
    suspend fun membership(accessToken: String): AccountMembership =
        throw AccountError("UNAVAILABLE", "会员服务暂不可用")
}
