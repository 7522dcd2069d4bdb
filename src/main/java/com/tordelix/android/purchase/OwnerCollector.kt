package com.tordelix.android.purchase

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OwnerCollector(private val coordinator: PaymentCoordinator) : FlowCollector<String?> {
    /**
     * Repeating the current owner leaves the state untouched, so duplicate emissions lose no
     * progress.
     */
    override suspend fun emit(value: String?) {
        // A different owner starts from a fresh state that keeps only the catalog.
        coordinator.mutable.update { state ->
            if (state.owner != value) PaymentState(value, state.catalog) else state
        }
    }
}
