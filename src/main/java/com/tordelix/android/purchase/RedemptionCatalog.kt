/*
 * Pairs the redeemable membership products with one purchase URL string.
 */
package com.tordelix.android.purchase

data class RedemptionCatalog(val products: List<MembershipProduct>, val purchaseUrl: String)
