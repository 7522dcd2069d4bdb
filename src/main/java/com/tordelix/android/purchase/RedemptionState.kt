/*
 * Immutable redemption state whose defaults mean no catalog, not busy, no message and zero
 * successes.
 */
package com.tordelix.android.purchase

data class RedemptionState(
    val catalog: RedemptionCatalog? = null,
    val busy: Boolean = false,
    val redeeming: Boolean = false,
    val message: String? = null,
    val owner: String? = null,
    val successCount: Long = 0
)
