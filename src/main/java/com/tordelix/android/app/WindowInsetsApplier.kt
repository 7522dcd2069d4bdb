/*
 * Shows or hides the system bars depending on whether a reader id is set. A non-null id hides them
 * and lets a swipe reveal them for a while; null restores the default behavior and shows them.
 */
package com.tordelix.android.app

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Applies window inset configuration based on whether the reader is active.
 */
class WindowInsetsApplier(
    private val activity: MainActivity,
    private val readerId: androidx.compose.runtime.MutableState<String?>
) {
    suspend operator fun invoke() {
        // Bars hide only inside the reader.
        val controller = WindowCompat.getInsetsController(
            activity.window,
            activity.window.decorView
        )
        controller.systemBarsBehavior =
            if (readerId.value != null) {
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            }
        if (readerId.value == null) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Makes the decor view dispatch insets again so layouts pick up the changed bar state.
        ViewCompat.requestApplyInsets(activity.window.decorView)
    }
}
