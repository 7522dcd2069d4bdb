/*
 * Fetches membership for a token straight from the API, leaving state untouched.
 */
package com.tordelix.android.account

internal suspend fun AccountRepository.membershipBlock(token: String): AccountMembership = api.membership(token)
