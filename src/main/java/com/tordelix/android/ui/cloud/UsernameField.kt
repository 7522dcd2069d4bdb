package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Optional user name field; input is disabled while connecting.
 */
@Composable
internal fun RowScope.UsernameField(
    form: NetworkServiceForm,
    onChange: (NetworkServiceForm) -> Unit,
) {
    // Value-change callback, recreated only when onChange or form changes
    val onValueChange = remember(onChange, form) { { it: String -> onChange(form.copy(username = it)) } }
    ServiceField(form.username, "用户名（可选）", "用户名", !form.connecting, onValue = onValueChange)
}
