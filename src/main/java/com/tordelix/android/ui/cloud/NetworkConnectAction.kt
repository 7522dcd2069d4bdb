/*
 * Callable wrapper: invoking it forwards the call to model.connectNetwork().
 */
package com.tordelix.android.ui.cloud

internal class NetworkConnectAction(private val model: CloudViewModel) : () -> Unit {
    override fun invoke() = model.connectNetwork()
}
