/*
 * Stops the given NetworkServiceDiscovery scanner when Compose disposes the effect, on leaving
 * composition or on a key change.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.runtime.DisposableEffectResult

import com.tordelix.android.clouddrivemanager.NetworkServiceDiscovery

class ScannerDisposable(private val scanner: NetworkServiceDiscovery) : DisposableEffectResult {
    override fun dispose() {
        scanner.stop()
    }
}
