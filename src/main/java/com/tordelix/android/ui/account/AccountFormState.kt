package com.tordelix.android.ui.account

/** UI state of an auth form: an in-flight flag and a human-readable error, if any. */
data class AccountFormState(
    val busy: Boolean = false,
    val message: String? = null,
)
