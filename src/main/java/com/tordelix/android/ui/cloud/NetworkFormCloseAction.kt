package com.tordelix.android.ui.cloud

/**
 * Makes the same closeNetwork call as NetworkCloseAction, used here by the form screen.
 */
private class NetworkFormCloseAction(private val model: CloudViewModel) : () -> Unit {
    override fun invoke() = model.closeNetwork()
}
