package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.KeyboardType

/**
 * Row content for the path field, with "/" as the hint.
 */
internal class PathField(
    private val form: NetworkServiceForm,
    private val onChange: (NetworkServiceForm) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C98@7501L34,98@7430L105:NetworkServiceScreen.kt#twy2qn")
        var dirty: Int
        if (((changed and 6) == 0)) {
            // If bits 1-2 are clear, scope's state is unknown, so it is resolved here: 4 if it
            // changed, 2 if not.
            dirty = (changed or if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // Skip only when scope is known unchanged and the composer is skipping.
        if (((dirty and 19) == 18) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {

            if (isTraceInProgress()) {
                traceEventStart(-1719972186, dirty, -1, "com.tordelix.android.ui.cloud.NetworkServiceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NetworkServiceScreen.kt:98)")
            }

            // Value-change callback, recreated only when onChange or form changes
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):NetworkServiceScreen.kt#9igjgp")
            // or evaluates both changed calls, keeping the slot reads in order on every pass.
            val invalid = composer.changed(onChange) or composer.changed(form)
            var onValueChange = composer.rememberedValue()
            if (invalid || onValueChange === Composer.Empty) {
                // Only path is replaced; the other fields of form are kept.
                onValueChange = { it: String ->
                    onChange(form.copy(path = it))
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()

            // The field is disabled while form.connecting; dirty and 14 forwards scope's change
            // bits.
            ServiceField(
                scope,
                form.path,
                "/",
                "路径",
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
