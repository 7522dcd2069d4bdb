/*
 * On dispose, clears the activity's readerVolumeAction only if it is still this handler by
 * identity, so a handler set later is not removed.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.DisposableEffectResult

import com.tordelix.android.app.MainActivity

internal class ReaderVolumeActionDisposable(
    private val readerActivity: MainActivity?,
    private val handler: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (readerActivity != null && readerActivity.readerVolumeAction === handler) {
            readerActivity.readerVolumeAction = null
        }
    }

}
