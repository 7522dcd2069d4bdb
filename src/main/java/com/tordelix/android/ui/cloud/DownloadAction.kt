/*
 * Queues cloud files from the captured state's drive for download, optionally into the nest named
 * by nestId, then removes them from the selection.
 */
package com.tordelix.android.ui.cloud

import com.tordelix.android.clouddrivemanager.CloudFile
import kotlinx.coroutines.flow.update

internal class DownloadAction(
    private val model: CloudViewModel,
    private val current: CloudBrowser,
    private val files: List<CloudFile>,
    private val nestId: String?,
) {
    suspend fun run() {
        model.graph.purchase.requireCloudDownloadAccess()
        // A null nestId is passed on unchanged to the download queue.
        model.graph.downloads.enqueue(current.drive.id, files, nestId)
        // Drop the queued files from the selection while the same drive is still shown.
        model.mutableBrowser.update { browser ->
            if (browser?.drive?.id == current.drive.id) {
                browser.copy(selected = browser.selected - files.map { it.id }.toSet())
            } else {
                // A null state or a different drive is returned as is, so another drive's
                // selection is left alone.
                browser
            }
        }
    }
}
