/*
 * A callback for a download task that opens the reader with the comic's id when a comic is known
 * and otherwise hands the task to the model.
 */
package com.tordelix.android.ui.cloud

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.DownloadTask

internal class CloudFlowTaskAction(
    private val comic: Comic?,
    private val onRead: (String) -> Unit,
    private val model: CloudViewModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        comic?.let { onRead(it.id) } ?: model.taskAction(task)
    }
}
