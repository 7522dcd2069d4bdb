package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic

// Finds the current index by selectedId; if it is not found, the old index is clamped to the list's range.
internal suspend fun selectIndexOfSelected(comics: List<Comic>, selectedId: MutableState<String?>, selectedIndex: MutableIntState) {
    // If the id is missing, the old index is clamped instead: with 3 comics, 7 becomes 2; an empty
    // list gives 0.
    val idx = comics.indexOfFirst { it.id == selectedId.value }.takeIf { it >= 0 }
        ?: selectedIndex.intValue.coerceIn(0, (comics.lastIndex).coerceAtLeast(0))
    selectedIndex.intValue = idx
}
