/*
 * Pairs the updated membership with the redeemed product and a repeat-redemption flag.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountMembership

data class RedemptionResult(
    val membership: AccountMembership, val productId: String, val alreadyRedeemed: Boolean
)
