/*
 * Holds a key together with its membership product.
 */
package com.tordelix.android.purchase

data class PaymentAttempt(val key: String, val product: MembershipProduct)
