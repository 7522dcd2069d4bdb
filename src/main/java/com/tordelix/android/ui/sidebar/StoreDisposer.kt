/*
 * On dispose, clears the owner's store, clearing every view model it holds.
 */
package com.tordelix.android.ui.sidebar

import androidx.compose.runtime.DisposableEffectResult

private class StoreDisposer(private val owner: FeedbackOwner) : DisposableEffectResult {
    override fun dispose() { owner.viewModelStore.clear() }
}
