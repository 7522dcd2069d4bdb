/*
 * A flow collector that, on each emission, runs whatever callback the state holds at that moment
 * rather than one captured earlier.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class CloudFlowLatestBoundCollector(
    private val latestBound: State<() -> Unit>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        latestBound.value()
    }
}
