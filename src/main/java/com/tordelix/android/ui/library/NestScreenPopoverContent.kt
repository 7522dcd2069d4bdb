/*
 * Builds the popover menu of actions: manage, export, rename, an optional dissolve, and delete.
 * Dismissing the popover clears the shared menu flag owned by the caller. Each item's wrapper
 * lambda is remembered with its callback as key, so a new callback from the caller rebuilds that
 * wrapper.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosPopover
import com.tordelix.android.ui.IosPopoverItem

@Composable
internal fun NestScreenPopoverContent(
    menu: MutableState<Boolean>,
    onManage: () -> Unit,
    onExport: () -> Unit,
    onRename: () -> Unit,
    comics: List<Comic>,
    onDissolve: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered without a key, so the same dismiss lambda is passed to IosPopover on every
    // recomposition.
    val onDismiss = remember { { menu.value = false } }
    IosPopover(onDismiss) {
        // Each item closes the menu before running its action.
        val onManageItemAction = remember(onManage) {
            {
                menu.value = false
                onManage()
            }
        }
        IosPopoverItem(
            "管理漫画",
            onClick = onManageItemAction,
        )
        val onExportItemAction = remember(onExport) {
            {
                menu.value = false
                onExport()
            }
        }
        IosPopoverItem(
            "导出漫画",
            onClick = onExportItemAction,
        )
        val onRenameItemAction = remember(onRename) {
            {
                menu.value = false
                onRename()
            }
        }
        IosPopoverItem("重命名", onClick = onRenameItemAction)
        // Dissolve is listed only when there is at least one comic; its remember sits inside the
        // condition, so the cached lambda is dropped when the list empties and rebuilt when it
        // refills.
        if (comics.isNotEmpty()) {
            val onDissolveItemAction = remember(onDissolve) {
                {
                    menu.value = false
                    onDissolve()
                }
            }
            IosPopoverItem(
                "解散",
                onClick = onDissolveItemAction,
            )
        }
        // Delete is shown even when the list is empty, unlike dissolve.
        val onDeleteItemAction = remember(onDelete) {
            {
                menu.value = false
                onDelete()
            }
        }
        IosPopoverItem(
            "删除",
            onClick = onDeleteItemAction,
        )
    }
}
