/*
 * Queues cloud files for download into a nest, storing the nest first if its id is not yet known,
 * then removes the queued files from the current selection.
 */
package com.tordelix.android.ui.cloud

import com.tordelix.android.clouddrivemanager.CloudFile
import com.tordelix.android.comicmanager.models.Nest
import kotlinx.coroutines.flow.update

internal class CreateNestAndDownloadAction(
    private val model: CloudViewModel,
    private val nest: Nest,
    private val current: CloudBrowser,
    private val files: List<CloudFile>,
) {
    suspend fun run() {
        model.graph.purchase.requireCloudDownloadAccess()
        // A zero count means no nest has this id, so the insert happens only when the nest is
        // missing.
        if (model.graph.comics.dao.nestExists(nest.id) == 0) {
            model.graph.comics.dao.insertNest(nest)
        }
        model.graph.downloads.enqueue(current.drive.id, files, nest.id)
        // Drop the queued files from the selection while the same drive is still shown.
        model.mutableBrowser.update { browser ->
            if (browser?.drive?.id == current.drive.id) {
                // Ids not in the selection are ignored; for example, selected {a, b} minus {b, c}
                // leaves {a}.
                browser.copy(selected = browser.selected - files.map { it.id }.toSet())
            } else {
                browser
            }
        }
    }
}
