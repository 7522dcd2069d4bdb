/*
 * Callable wrapper: invoking it forwards the call to model.cancelAuthorization().
 */
package com.tordelix.android.ui.cloud

internal class CancelAuthorizationAction(private val model: CloudViewModel) : () -> Unit {
    override fun invoke() = model.cancelAuthorization()
}
