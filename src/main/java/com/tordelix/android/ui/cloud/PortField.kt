package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.tordelix.android.clouddrivemanager.NetworkService

/**
 * Optional port field; its hint follows form.type.
 */
@Composable
internal fun RowScope.PortField(
    form: NetworkServiceForm,
    onChange: (NetworkServiceForm) -> Unit,
) {
    // Value-change callback, recreated only when onChange or form changes. Only digits are kept,
    // so a pasted "80a81" becomes "8081". Every edit clears portError, so a stale error never stays
    // next to new input.
    val onValueChange = remember(onChange, form) {
        { it: String -> onChange(form.copy(port = it.filter(Char::isDigit), portError = null)) }
    }
    // The hint is the default port plus "（可选）"; a default of 8080 would give "8080（可选）".
    // Changing form.type changes the hint.
    ServiceField(
        form.port,
        NetworkService.defaultPort(form.type).toString() + "（可选）",
        "端口",
        !form.connecting,
        KeyboardType.Number,
        onValue = onValueChange,
    )
}
