/*
 * Bundles the catalog's membership products with a flag saying whether it is enabled.
 */
package com.tordelix.android.purchase

data class PaymentCatalog(val products: List<MembershipProduct>, val enabled: Boolean)
