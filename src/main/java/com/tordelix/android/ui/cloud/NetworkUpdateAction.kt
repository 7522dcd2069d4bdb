/*
 * Callable wrapper that passes each edited form to model.updateNetwork().
 */
package com.tordelix.android.ui.cloud

internal class NetworkUpdateAction(private val model: CloudViewModel) :
    (NetworkServiceForm) -> Unit {
    override fun invoke(form: NetworkServiceForm) = model.updateNetwork(form)
}
