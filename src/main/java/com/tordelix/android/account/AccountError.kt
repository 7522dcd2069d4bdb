package com.tordelix.android.account

/** An account error with an error code and an optional retry wait time. */
class AccountError(
    val code: String,
    message: String,
    val retryAfter: Int? = null,
) : Exception(message)
