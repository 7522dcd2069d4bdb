/*
 * A no-argument callback that asks the model to cancel one download task by its id.
 */
package com.tordelix.android.ui.cloud

import com.tordelix.android.comicmanager.models.DownloadTask

internal class CloudFlowCancelTask(
    private val model: CloudViewModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.cancel(task.id)
    }
}
