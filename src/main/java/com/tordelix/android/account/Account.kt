/*
 * Holds an account's id, masked phone number, verification flag and creation time as read-only
 * values.
 */
package com.tordelix.android.account

data class Account(
    val id: String,
    val phoneMasked: String,
    val phoneVerified: Boolean,
    val createdAt: Long,
)
