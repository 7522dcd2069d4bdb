package com.tordelix.android.app

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    // --- Volume-key page turns -------------------------------------------
    // The reader's page-turn action — null when no reader is mounted.
    var readerVolumeAction: ((next: Boolean) -> Unit)? = null

    // The latest provider sign-in: provider type, start time (ms) and entry id; cleared once
    // reported.
    var oauthStart: Triple<Int, Long, String>? = null

    // Time of the last volume page turn; key repeats arriving closer than
    // 100 ms to it are swallowed.
    private var lastVolumeTurn: Long = 0L

    /**
     * Volume keys are taken only while a reader is mounted, the setting is on and this window has
     * focus; otherwise they reach the system volume.
     */
    private fun handlesVolume(keyCode: Int): Boolean {
        val graph = (application as TordeLixApplication).graph
        return readerVolumeAction != null &&
            graph.settings.volumePageTurn.value &&
            window.decorView.hasWindowFocus() &&
            keyCode in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (handlesVolume(keyCode)) {
            val now = SystemClock.uptimeMillis()
            // A first press always turns; a held key's repeats turn at most one page per 100 ms.
            if (event.repeatCount == 0 || now - lastVolumeTurn >= 100) {
                lastVolumeTurn = now
                // Volume up turns to the next page, volume down to the previous one.
                readerVolumeAction?.invoke(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            }
            // Consumed even when a throttled repeat turns no page.
            true
        } else {
            super.onKeyDown(keyCode, event)
        }

    // Consume the matching key-up too, so no up-event arrives without its down.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (handlesVolume(keyCode)) true else super.onKeyUp(keyCode, event)

    override fun onResume() {
        super.onResume()
        (application as TordeLixApplication).graph.redemptions.onForeground()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val graph = (application as TordeLixApplication).graph

        setContent {
            MainActivityContent(this, graph)
        }
    }
}
