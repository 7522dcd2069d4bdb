/*
 * Callable wrapper: invoking it forwards the call to model.closeProviderChooser().
 */
package com.tordelix.android.ui.cloud

internal class CloseProviderChooserAction(private val model: CloudViewModel) : () -> Unit {
    override fun invoke() = model.closeProviderChooser()
}
