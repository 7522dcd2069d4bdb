/*
 * Shows every event the library view model emits as an error toast, suspending while it collects.
 */
package com.tordelix.android.ui.library

import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager

internal suspend fun libraryErrorToasts(model: LibraryViewModel) {
    model.events.collect { ToastManager.show(it, ToastKind.ERROR) }
}
