/*
 * On dispose, marks reading inactive, and calls close on model.reading unless the activity is only
 * being recreated for a configuration change.
 */
package com.tordelix.android.ui.reader

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class ReaderTelemetryDisposable(
    private val model: ReaderViewModel,
    private val telemetryActivity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        model.reading.active(false)
        if (telemetryActivity == null || !telemetryActivity.isChangingConfigurations) {
            model.reading.close()
        }
    }

}
