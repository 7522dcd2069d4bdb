package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Optional path field; "/" is the hint, and input is disabled while connecting.
 */
@Composable
internal fun RowScope.PathField(
    form: NetworkServiceForm,
    onChange: (NetworkServiceForm) -> Unit,
) {
    // Value-change callback, recreated only when onChange or form changes
    val onValueChange = remember(onChange, form) { { it: String -> onChange(form.copy(path = it)) } }
    ServiceField(form.path, "/", "路径", !form.connecting, onValue = onValueChange)
}
