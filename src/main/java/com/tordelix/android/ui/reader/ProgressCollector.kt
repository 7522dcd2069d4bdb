package com.tordelix.android.ui.reader

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/** Passes each settled page to the latest progress callback. */
internal class ProgressCollector(
    private val latestProgress: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The State is read on every emit, so a replaced callback is used from the next page on.
        latestProgress.value.invoke(value)
    }
}
