/*
 * A disposable effect result whose dispose call does nothing at all.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {
    }

}
