package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.tr

/**
 * Reading passwordVisible.value here makes this content recompose whenever the flag flips.
 */
@Composable
internal fun RowScope.PasswordField(
    form: NetworkServiceForm,
    onChange: (NetworkServiceForm) -> Unit,
    passwordVisible: MutableState<Boolean>,
) {
    // Value-change callback, recreated only when onChange or form changes. Only password is
    // replaced; the rest of form is kept.
    val onValueChange = remember(onChange, form) { { it: String -> onChange(form.copy(password = it)) } }

    // Text is masked by PasswordVisualTransformation unless passwordVisible is true; input is
    // disabled while connecting.
    ServiceField(
        form.password,
        "密码（可选）",
        "密码",
        !form.connecting,
        KeyboardType.Password,
        if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        onValueChange,
    )

    // The label names the action the icon performs: hide when the password is visible, show when
    // it is hidden.
    val description = tr(if (passwordVisible.value) "隐藏密码" else "显示密码")

    // Visibility toggle, created once and kept across recompositions. This is remembered with no
    // keys, so the lambda keeps the first passwordVisible instance; a different MutableState passed
    // later would not be toggled.
    val toggleVisibility = remember { { passwordVisible.value = !passwordVisible.value } }

    // The click area is the full 32dp; padding applied after iosClick shrinks only the drawn icon,
    // to 32 - 2*7 = 18dp.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = description,
        modifier = Modifier.size(32.dp).iosClick(toggleVisibility).padding(all = 7.dp),
        tint = IosPalette.placeholder,
    )
}
