/*
 * Suspending payment operations: fetch the catalog, list an owner's pending orders, and create,
 * refresh or resume one order.
 */
package com.tordelix.android.purchase

interface PaymentApi {
    suspend fun catalog(): PaymentCatalog
    suspend fun pending(owner: String): List<PaymentOrder>
    suspend fun create(owner: String, product: MembershipProduct, key: String): PaymentOrder
    /**
     * Callers that omit close pass false.
     */
    suspend fun refresh(owner: String, id: String, close: Boolean = false): PaymentOrder
    suspend fun resume(owner: String, id: String): PaymentOrder
}
