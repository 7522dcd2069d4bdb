package com.tordelix.android.ui.library

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic

// Takes the comic id at the current selectedIndex, or null when it is out of range.
internal suspend fun selectIdAtSelectedIndex(comics: List<Comic>, selectedIndex: MutableIntState, selectedId: MutableState<String?>) {
    // An empty list or an out-of-range index, such as 5 of 3, sets selectedId to null.
    selectedId.value = comics.getOrNull(selectedIndex.intValue)?.id
}
