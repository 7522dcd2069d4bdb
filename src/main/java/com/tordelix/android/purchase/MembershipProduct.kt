/*
 * Describes a purchasable membership product; prices are in minor currency units, and the original
 * price is optional.
 */
package com.tordelix.android.purchase

data class MembershipProduct(
    val id: String,
    val name: String,
    val priceMinor: Long?,
    val currency: String,
    val catalogVersion: String,
    val originalPriceMinor: Long? = null,
    val promotionLabel: String = "",
    val description: String = ""
)
