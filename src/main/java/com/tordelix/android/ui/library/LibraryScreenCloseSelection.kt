/*
 * Returns a reusable callback that runs closeSelection on the captured selection, id and
 * confirmation states.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableState

internal fun LibraryScreenCloseSelection(selection: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, batchConfirmation: MutableState<String?>): () -> Unit = {
        closeSelection(selection, selectedIds, batchConfirmation)
    }
