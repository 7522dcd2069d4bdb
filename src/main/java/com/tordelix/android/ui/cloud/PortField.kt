package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.KeyboardType

import com.tordelix.android.clouddrivemanager.NetworkService

/**
 * Optional port field; its hint follows form.type.
 */
internal class PortField(
    private val form: NetworkServiceForm,
    private val onChange: (NetworkServiceForm) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C96@7294L57,96@7177L174:NetworkServiceScreen.kt#twy2qn")
        var dirty: Int
        // If bits 1-2 are clear, scope's state is unknown, so the composer is asked: 4 if it
        // changed, 2 if not.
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
                traceEventStart(1567933999, dirty, -1, "com.tordelix.android.ui.cloud.NetworkServiceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NetworkServiceScreen.kt:96)")
            }

            // Value-change callback, recreated only when onChange or form changes
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):NetworkServiceScreen.kt#9igjgp")
            // or, not ||, so both changed calls always run and slot reads stay in order.
            val invalid = composer.changed(onChange) or composer.changed(form)
            var onValueChange = composer.rememberedValue()
            if (invalid || onValueChange === Composer.Empty) {
                // Every edit clears portError, so a stale error never stays next to new input.
                onValueChange = { it: String ->
                    onChange(form.copy(port = it, portError = null))
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()

            // The hint is the default port plus "（可选）"; a default of 8080 would give "8080（可选）".
            // Changing form.type changes the hint.
            ServiceField(
                scope,
                form.port,
                NetworkService.defaultPort(form.type).toString() + "（可选）",
                "端口",
                !form.connecting,
                KeyboardType.Number,
                null,
                onValueChange as (String) -> Unit,
                composer,
                ((dirty and 14) or 199680),
                32,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
