package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.KeyboardType

/**
 * Row content for the address field; form and onChange are the only inputs the cached callback
 * depends on.
 */
internal class AddressField(
    private val form: NetworkServiceForm,
    private val onChange: (NetworkServiceForm) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C84@6091L29,84@6007L113:NetworkServiceScreen.kt#twy2qn")
        var dirty: Int
        // When bits 1-2 of changed are both clear, nothing is known about scope yet, so the
        // composer is asked and 4 (changed) or 2 (same) is recorded.
        if (((changed and 6) == 0)) {
            dirty = (changed or if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // The body is skipped only when the masked bits say scope is unchanged and the composer
        // allows skipping.
        if (((dirty and 19) == 18) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {

            if (isTraceInProgress()) {
                traceEventStart(523580657, dirty, -1, "com.tordelix.android.ui.cloud.NetworkServiceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NetworkServiceScreen.kt:84)")
            }

            // Value-change callback, recreated only when onChange or form changes
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):NetworkServiceScreen.kt#9igjgp")
            // This uses or, not ||, so both changed calls always run; each reads a slot, and
            // skipping one would shift later slot reads.
            val invalid = composer.changed(onChange) or composer.changed(form)
            var onValueChange = composer.rememberedValue()
            if (invalid || onValueChange === Composer.Empty) {
                // Edits go through form.pasted rather than a plain copy of address.
                onValueChange = { it: String ->
                    onChange(form.pasted(it))
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()

            // The field is disabled while form.connecting; dirty and 14 passes scope's change bits
            // on to ServiceField.
            ServiceField(
                scope,
                form.address,
                "example.com",
                "地址",
                !form.connecting,
                KeyboardType.Uri,
                null,
                onValueChange as (String) -> Unit,
                composer,
                ((dirty and 14) or 200064),
                32,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
