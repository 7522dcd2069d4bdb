/*
 * Checks for cancellation before saving anything, then stores the downloaded byte count with etag
 * and modified values, then refreshes the foreground notification.
 */
package com.tordelix.android.clouddrivemanager

import com.tordelix.android.comicmanager.models.DownloadTask
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CloudDownloadWorker.progress(id: String, task: DownloadTask, done: Long, etag: String?, modified: String?) {
    currentCoroutineContext().ensureActive()
    dao.downloadProgress(id, done, etag, modified)
    // Integer percent, for example 512 of 2048 bytes gives 25.
    setForeground(notification(task.fileName, (done * 100 / task.size).toInt()))
}
