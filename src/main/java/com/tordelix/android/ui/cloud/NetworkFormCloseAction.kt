/*
 * Forwards to the same method as NetworkCloseAction: invoking it calls model.closeNetwork().
 */
package com.tordelix.android.ui.cloud

internal class NetworkFormCloseAction(private val model: CloudViewModel) : () -> Unit {
    override fun invoke() = model.closeNetwork()
}
