package com.tordelix.android.account

/** 带错误码和可选重试等待时间的账号错误。 */
class AccountError(
    val code: String,
    message: String,
    val retryAfter: Int? = null,
) : Exception(message)
