/*
 * Suspending contract to fetch redemption products and redeem a code for an owner.
 */
package com.tordelix.android.purchase

interface RedemptionApi {
    suspend fun catalog(): RedemptionCatalog
    suspend fun redeem(owner: String, code: String): RedemptionResult
}
