/*
 * While selection mode is on, drops every selected id that is no longer among the selectable ids,
 * rerunning whenever the mode or that id set changes.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
fun LibraryScreenSelectionSync(selectionIds: Set<String>, selection: MutableState<Boolean>, selectedIds: MutableState<Set<String>>) {
    LaunchedEffect(selection.value, selectionIds) {
        if (selection.value) selectedIds.value = selectedIds.value.intersect(selectionIds)
    }
}
