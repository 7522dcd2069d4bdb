/*
 * Callable wrapper: invoking it forwards the call to model.closeNetwork().
 */
package com.tordelix.android.ui.cloud

internal class NetworkCloseAction(private val model: CloudViewModel) : () -> Unit {
    override fun invoke() = model.closeNetwork()
}
