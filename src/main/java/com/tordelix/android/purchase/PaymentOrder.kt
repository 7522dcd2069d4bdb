/*
 * Holds one parsed payment order, and pending is true only while status is CREATED or PAYING.
 */
package com.tordelix.android.purchase

data class PaymentOrder(
    val id: String,
    val owner: String,
    val productId: String,
    val status: String,
    val amount: Long,
    val expiresAt: Long,
    val checkout: AlipayCheckout? = null,
    val channel: String = "ALIPAY"
) {
    val pending: Boolean
        get() = status in setOf("CREATED", "PAYING")
}
