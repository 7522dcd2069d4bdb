package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

/**
 * Row content for the address field; form and onChange are the only inputs the cached callback
 * depends on.
 */
@Composable
internal fun RowScope.AddressField(
    form: NetworkServiceForm,
    onChange: (NetworkServiceForm) -> Unit,
) {
    // Value-change callback, recreated only when onChange or form changes. Edits go through
    // form.pasted rather than a plain copy of address.
    val onValueChange = remember(onChange, form) { { it: String -> onChange(form.pasted(it)) } }
    // The field is disabled while form.connecting.
    ServiceField(form.address, "example.com", "地址", !form.connecting, KeyboardType.Uri, onValue = onValueChange)
}
