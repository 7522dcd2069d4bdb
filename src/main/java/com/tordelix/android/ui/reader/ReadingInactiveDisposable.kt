/*
 * On dispose, tells model.reading that reading is no longer active.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.DisposableEffectResult

internal class ReadingInactiveDisposable(
    private val model: ReaderViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.reading.active(false)
    }

}
