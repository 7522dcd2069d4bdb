/*
 * Wraps ProtocolPopoverContent in an IosPopover and passes on the same form, callback and flag;
 * dismissing the popover sets choosingProtocol to false.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.android.ui.IosPopover

internal class ProtocolPopover(
    private val choosingProtocol: MutableState<Boolean>,
    private val onChange: (NetworkServiceForm) -> Unit,
    private val form: NetworkServiceForm,
) {
    @Composable
    operator fun invoke(it: Unit) {
        val onDismiss = remember {
            { choosingProtocol.value = false }
        }
        IosPopover(
            onDismiss = onDismiss,
            content = { ProtocolPopoverContent(onChange, form, choosingProtocol).invoke(this) },
        )
    }
}
