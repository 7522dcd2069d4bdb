/*
 * Acts as a DisposableEffect result, so when the effect leaves composition or restarts, dispose
 * clears the window's keep-screen-on flag.
 */
package com.tordelix.android.ui.reader

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
