/*
 * Shows a popover of three sort fields and marks the active one with its direction arrow. Tapping
 * an item updates the shared sort index and direction list, saves both to preferences, then clears
 * the shared flag to close the popover.
 */
package com.tordelix.android.ui.library

import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tordelix.android.ui.IosPopover
import com.tordelix.android.ui.IosPopoverItem

@Composable
internal fun SortPopover(
    sortMenu: MutableState<Boolean>,
    prefs: SharedPreferences,
    sort: MutableIntState,
    directions: MutableState<List<Boolean>>,
) {
    IosPopover(onDismissRequest = { sortMenu.value = false }) {
        // Each index is the field's number, so directions must hold at least three entries.
        listOf("名称", "创建时间", "阅读时间").forEachIndexed { index, label ->
            val right = if (sort.intValue == index) {
                // True shows ↗ and false shows ↘, while inactive fields show no arrow.
                if (directions.value[index]) "↗" else "↘"
            } else {
                ""
            }
            // For example, with field 1 active, tapping 1 flips its direction, but tapping 2
            // switches field and keeps field 2's direction.
            IosPopoverItem(label = label, rightLabel = right, onClick = {
                // Picking the active field again flips its direction
                if (sort.intValue == index) {
                    // Copies the list so the flip is assigned as a new state value.
                    val flipped = directions.value.toMutableList()
                    flipped[index] = !flipped[index]
                    directions.value = flipped
                }
                sort.intValue = index
                prefs
                    .edit()
                    .putInt("field", sort.intValue)
                    .putBoolean("ascending" + sort.intValue, directions.value[sort.intValue])
                    .apply()
                sortMenu.value = false
            })
        }
    }
}
