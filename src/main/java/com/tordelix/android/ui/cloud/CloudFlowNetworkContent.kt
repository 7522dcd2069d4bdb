/*
 * Shows the network service form screen and wires its update, connect and close callbacks to the
 * view model.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CloudFlowNetworkContent(
    private val form: NetworkServiceForm,
    private val model: CloudViewModel,
) {
    @Composable
    fun Content() {
        // remember(model) keeps each action instance across recompositions and rebuilds it only
        // when model changes.
        val update = remember(model) { NetworkUpdateAction(model) }
        val connect = remember(model) { NetworkConnectAction(model) }
        val close = remember(model) { NetworkFormCloseAction(model) }
        NetworkServiceScreen(form, update, connect, close)
    }
}
