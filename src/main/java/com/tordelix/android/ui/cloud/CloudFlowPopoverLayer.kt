/*
 * Draws the cloud screen's overflow popover. On the "files" route it offers select-all, refresh,
 * rename, edit or reauthorize, unbind and downloads; on any other route it offers only clearing
 * completed tasks. Rename and unbind pass the current drive into shared state for other UI to act
 * on. Every other item calls the model directly, and every item then closes the menu by setting
 * the shared flag false.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.ui.IosPopover
import com.tordelix.android.ui.IosPopoverItem

@Composable
internal fun CloudFlowPopoverLayer(
    shownRoute: String,
    allSelected: Boolean,
    model: CloudViewModel,
    downloadedSources: Set<String>,
    browser: State<CloudBrowser?>,
    fileMenu: MutableState<Boolean>,
    renameDrive: MutableState<CloudDrive?>,
    unbindDrive: MutableState<CloudDrive?>,
) {
    val onDismiss = { fileMenu.value = false }
    IosPopover(onDismiss) {
        if (shownRoute == "files") {
            // The label flips with allSelected, but both labels make the same selectAll call with
            // the downloaded sources.
            IosPopoverItem(if (allSelected) "取消全选" else "全选") { model.selectAll(downloadedSources); fileMenu.value = false }
            IosPopoverItem("刷新") { model.load(); fileMenu.value = false }
            IosPopoverItem("重命名") { renameDrive.value = browser.value?.drive; fileMenu.value = false }
            val drive = browser.value?.drive
            // With no drive, type 0 decides the label, and tapping the item only closes the menu.
            IosPopoverItem(if (CloudDriveKind.network(drive?.driveType ?: 0)) "编辑" else "重新授权") {
                browser.value?.drive?.let { model.bind(it.id, it.driveType) }
                fileMenu.value = false
            }
            IosPopoverItem("解绑网盘") { unbindDrive.value = browser.value?.drive; fileMenu.value = false }
            IosPopoverItem("下载任务") { model.openDownloads(); fileMenu.value = false }
        } else {
            IosPopoverItem("清除已完成任务") { model.clearCompleted(); fileMenu.value = false }
        }
    }
}
