package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.tr

/**
 * Reading passwordVisible.value inside invoke makes this content recompose whenever the flag
 * flips.
 */
internal class PasswordField(
    private val form: NetworkServiceForm,
    private val onChange: (NetworkServiceForm) -> Unit,
    private val passwordVisible: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C89@6554L38,89@6385L207,90@6700L43,90@6775L38,90@6847L11,90@6613L246:NetworkServiceScreen.kt#twy2qn")
        var dirty: Int
        // If bits 1-2 are clear, scope's state is asked of the composer: 4 if it changed, 2 if
        // not.
        if (((changed and 6) == 0)) {
            dirty = (changed or if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // Skip only when scope is known unchanged and the composer is skipping.
        if (((dirty and 19) == 18) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {

            if (isTraceInProgress()) {
                traceEventStart(2002126451, dirty, -1, "com.tordelix.android.ui.cloud.NetworkServiceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NetworkServiceScreen.kt:89)")
            }

            // Value-change callback, recreated only when onChange or form changes
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):NetworkServiceScreen.kt#9igjgp")
            // Both changed calls must run each time, hence or rather than ||, so slot reads stay
            // aligned.
            val invalid = composer.changed(onChange) or composer.changed(form)
            var onValueChange = composer.rememberedValue()
            if (invalid || onValueChange === Composer.Empty) {
                // Only password is replaced; the rest of form is kept.
                onValueChange = { it: String ->
                    onChange(form.copy(password = it))
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()

            // Text is masked by PasswordVisualTransformation unless passwordVisible is true; input
            // is disabled while connecting.
            ServiceField(
                scope,
                form.password,
                "密码（可选）",
                "密码",
                !form.connecting,
                KeyboardType.Password,
                if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                onValueChange as (String) -> Unit,
                composer,
                ((dirty and 14) or 200064),
                0,
            )

            // The label names the action the icon performs: hide when the password is visible,
            // show when it is hidden.
            val description = tr(if (passwordVisible.value) "隐藏密码" else "显示密码", composer, 0)

            // Visibility toggle, created once and kept across recompositions
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):NetworkServiceScreen.kt#9igjgp")
            var toggleVisibility = composer.rememberedValue()
            // This is remembered with no keys, so the lambda keeps the first passwordVisible
            // instance; a different MutableState passed later would not be toggled.
            if (toggleVisibility === Composer.Empty) {
                toggleVisibility = {
                    passwordVisible.value = !passwordVisible.value
                }
                composer.updateRememberedValue(toggleVisibility)
            }
            composer.endReplaceGroup()

            // The click area is the full 32dp; padding applied after iosClick shrinks only the
            // drawn icon, to 32 - 2*7 = 18dp.
            Icon(
                imageVector = if (passwordVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = description,
                modifier = iosClick(
                    Modifier.size(32.dp),
                    toggleVisibility as () -> Unit,
                ).padding(all = 7.dp),
                tint = IosPalette.getPlaceholder(composer, 6),
                composer,
                0,
                0,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
