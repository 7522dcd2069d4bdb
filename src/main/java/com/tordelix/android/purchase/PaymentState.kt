/*
 * Holds one immutable snapshot of purchase progress; every field has a default, so PaymentState()
 * is the empty idle state.
 */
package com.tordelix.android.purchase

data class PaymentState(
    val owner: String? = null,
    val catalog: PaymentCatalog? = null,
    val order: PaymentOrder? = null,
    val busy: Boolean = false,
    val launching: Boolean = false,
    val message: String? = null,
    val successCount: Long = 0,
)
