/*
 * Turns a stream of account states into a stream of owner ids. It emits null for each state that
 * has no account.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountOwnerFlow(private val source: Flow<AccountState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect { state -> collector.emit(state.account?.id) }
}
