package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content for the optional username field.
 */
internal class UsernameField(
    private val form: NetworkServiceForm,
    private val onChange: (NetworkServiceForm) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C86@6256L38,86@6192L102:NetworkServiceScreen.kt#twy2qn")
        var dirty: Int
        // If bits 1-2 are clear, scope's state is unknown, so it is resolved here: 4 if it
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
                traceEventStart(-884630094, dirty, -1, "com.tordelix.android.ui.cloud.NetworkServiceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NetworkServiceScreen.kt:86)")
            }

            // Value-change callback, recreated only when onChange or form changes
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):NetworkServiceScreen.kt#9igjgp")
            // Non-short-circuit or keeps both changed calls, and so the slot positions, stable on
            // every pass.
            val invalid = composer.changed(onChange) or composer.changed(form)
            var onValueChange = composer.rememberedValue()
            if (invalid || onValueChange === Composer.Empty) {
                // Each edit copies form with only username replaced; the other fields keep their
                // values.
                onValueChange = { it: String ->
                    onChange(form.copy(username = it))
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()

            // Input is disabled while form.connecting is true.
            ServiceField(
                scope,
                form.username,
                "用户名（可选）",
                "用户名",
                !form.connecting,
                0,
                null,
                onValueChange as (String) -> Unit,
                composer,
                ((dirty and 14) or 3456),
                48,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
