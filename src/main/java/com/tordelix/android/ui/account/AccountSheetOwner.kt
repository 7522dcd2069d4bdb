package com.tordelix.android.ui.account

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Own ViewModelStore for the sheet; cleared when the sheet is disposed.
class AccountSheetOwner : ViewModelStoreOwner {
    /**
     * Created once per owner; the getter always returns this same store.
     */
    private val store = ViewModelStore()
    override val viewModelStore: ViewModelStore
        get() = store
}
