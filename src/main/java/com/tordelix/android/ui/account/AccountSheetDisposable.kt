/*
 * Clearing the sheet owner's ViewModelStore on disposal makes its ViewModels receive onCleared.
 */
package com.tordelix.android.ui.account

import androidx.compose.runtime.DisposableEffectResult

class AccountSheetDisposable(
    private val owner: AccountSheetOwner,
) : DisposableEffectResult {
    override fun dispose() {
        owner.viewModelStore.clear()
    }
}
