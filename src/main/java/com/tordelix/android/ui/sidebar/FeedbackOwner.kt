/*
 * Provides its own ViewModelStore, so view models get a separate scope.
 */
package com.tordelix.android.ui.sidebar

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class FeedbackOwner : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
