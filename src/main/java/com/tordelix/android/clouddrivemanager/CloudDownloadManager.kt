/*
 * Queues cloud drive files for download as task rows in the database and runs each task as
 * WorkManager unique work named "cloud:" plus the task id, using CloudDownloadWorker. Enqueue,
 * pause, resume, cancel, unbind and recover all run on the IO dispatcher while holding the
 * scheduling mutex, so their row updates and work calls never interleave. clearCompleted is the
 * exception. Cancelling also takes a per-task mutex before it removes the task's files and row. A
 * task's state is a string: waiting, downloading, handling, paused, failed, cancelled or
 * completed.
 */
package com.tordelix.android.clouddrivemanager

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.providerToken
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudDownloadManager(
    private val context: Context,
    private val graph: AppGraph
) {
    /**
     * Held for the whole of each scheduling operation, including the blocking WorkManager calls
     * inside it.
     */
    private val scheduling = Mutex()
    /**
     * One mutex per task id, created on first use and never removed from the map.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    val tasks: Flow<List<DownloadTask>> = graph.database.cloud().observeDownloads()

    fun taskLock(id: String): Mutex = locks.getOrPut(id) { Mutex() }
    fun file(id: String): File {
        // Only UUIDs are accepted, so the id can't leave the downloads directory
        UUID.fromString(id)
        // cancelLocked deletes the parent of this file, so the whole per-task folder is removed.
        return File(context.noBackupFilesDir, "cloud-downloads/$id/book")
    }

    suspend fun enqueue(driveId: String, files: List<CloudFile>, nestId: String?): Unit = withContext(Dispatchers.IO) {
        scheduling.withLock {
            graph.purchase.requireCloudDownloadAccess()
            val dao = graph.database.cloud()
            val drive = dao.drive(driveId) ?: throw CloudError("REMOVED", "网盘已解绑")
            var count = 0
            // nestExists returns a count, and zero means the target collection is gone.
            if (nestId != null && graph.comics.dao.nestExists(nestId) == 0)
                throw CloudError("NEST", "目标漫画集已删除，请重新选择")
            // Sorting by name fixes the order in which tasks are inserted and scheduled. An
            // unsupported file throws from require and stops the loop; files before it stay queued
            // and no telemetry is sent.
            files.sortedBy { it.name }.forEach { file ->
                require(file.supported)
                val sourceId = CloudSource.encode(driveId, file.id, drive.driveType)
                // A file already imported as a comic is skipped and not counted.
                if (graph.comics.dao.comicForSource(sourceId) != null) return@forEach
                val old = dao.downloadForSource(sourceId)
                if (old != null) {
                    // Active tasks are left alone, which also keeps handling tasks from reaching
                    // the throw in cancelLocked.
                    if (old.state in listOf("waiting", "downloading", "handling")) return@forEach
                    // A completed task, or one whose size, etag or nest differs, is removed and
                    // replaced below. For example, a paused task whose remote etag changed
                    // restarts from scratch instead of resuming.
                    if (old.state == "completed" || old.size != file.size || old.sourceEtag != file.etag || old.nestId != nestId)
                        cancelLocked(old)
                    else {
                        // An unchanged task is reused with its stage kept.
                        dao.downloadState(old.id, "waiting", old.stage)
                        schedule(old.id)
                        count++
                        return@forEach
                    }
                }
                val task = DownloadTask(
                    driveId = driveId, sourceKey = sourceId, fileId = file.id,
                    fileName = file.name, parentId = file.parentId, size = file.size,
                    sourceEtag = file.etag, nestId = nestId
                )
                dao.insertDownload(task)
                schedule(task.id)
                count++
            }
            // count includes new and reused tasks but not skipped ones.
            graph.telemetry.track(Event.DOWNLOAD_ENQUEUE, "provider" to providerToken(drive.driveType), "count" to count, "in_nest" to (nestId != null))
        }
    }

    suspend fun pause(id: String): Unit = withContext(Dispatchers.IO) {
        scheduling.withLock {
            val dao = graph.database.cloud()
            dao.download(id)?.takeIf { it.state in listOf("waiting", "downloading") }?.let {
                // The row is marked paused before its work is cancelled, and get() blocks until
                // the cancel is applied.
                dao.downloadState(id, "paused", it.stage)
                WorkManager.getInstance(context).cancelUniqueWork("cloud:$id").result.get()
                graph.telemetry.track(Event.DOWNLOAD_ACTION, "action" to "pause")
            }
        }
    }
    suspend fun resume(id: String): Unit = withContext(Dispatchers.IO) {
        scheduling.withLock {
            val dao = graph.database.cloud()
            dao.download(id)?.let {
                // Access is checked again only when a resume actually happens.
                if (it.state in listOf("failed", "paused")) {
                    graph.purchase.requireCloudDownloadAccess()
                    dao.downloadState(id, "waiting", it.stage)
                    schedule(id)
                    graph.telemetry.track(Event.DOWNLOAD_ACTION, "action" to "resume")
                }
            }
        }
    }
    suspend fun cancel(id: String) = withContext(Dispatchers.IO) { scheduling.withLock { val task = graph.database.cloud().download(id); if (task != null) cancelLocked(task) } }
    private suspend fun cancelLocked(task: DownloadTask) {
        // Throws before touching anything, so a task being imported keeps its row, work and files.
        if (task.state == "handling")
            throw CloudError("HANDLING", "漫画正在导入，请等待完成")
        graph.database.cloud().downloadState(task.id, "cancelled", task.stage)
        // Waits for the cancel to be applied before any files are deleted.
        WorkManager.getInstance(context).cancelUniqueWork("cloud:${task.id}").result.get()
        taskLock(task.id).withLock {
            file(task.id).parentFile?.deleteRecursively()
            graph.database.cloud().deleteDownload(task.id)
            graph.telemetry.track(Event.DOWNLOAD_ACTION, "action" to "cancel")
        }
    }

    suspend fun unbind(id: String): Unit = withContext(Dispatchers.IO) { scheduling.withLock {
        // Completed and handling tasks are skipped, so cancelLocked cannot throw here and each
        // other task is removed before the drive is unbound.
        graph.database.cloud().downloadsForDrive(id).filterNot { it.state in listOf("completed", "handling") }.forEach { cancelLocked(it) }
        graph.cloud.unbind(id)
    } }

    suspend fun recover() = withContext(Dispatchers.IO) { scheduling.withLock {
        val manager = WorkManager.getInstance(context)
        graph.database.cloud().recoverableDownloads().forEach { task ->
            val active = manager.getWorkInfosForUniqueWork("cloud:${task.id}").get().filterNot { it.state.isFinished }
            if (active.isEmpty()) schedule(task.id)
            else active.filter {
                it.state == WorkInfo.State.ENQUEUED &&
                    it.constraints.requiredNetworkType == NetworkType.CONNECTED
            }.forEach {
                manager.updateWork(request(task.id, it.id)).get()
            }
        }
    } }

    /**
     * Runs without the scheduling mutex and without switching dispatcher.
     */
    suspend fun clearCompleted() {
        graph.database.cloud().clearCompletedDownloads()
    }
    /**
     * A new random id is used unless the caller passes one, as updateWork needs the existing
     * request's id.
     */
    private fun request(
        taskId: String,
        requestId: UUID = UUID.randomUUID()
    ) = OneTimeWorkRequestBuilder<CloudDownloadWorker>()
        .setId(requestId).setInputData(workDataOf("taskId" to taskId)).build()
    /**
     * REPLACE cancels any unfinished work under the same name, and result.get() blocks the calling
     * thread until the work is enqueued.
     */
    private fun schedule(taskId: String) {
        WorkManager.getInstance(context)
            .enqueueUniqueWork("cloud:$taskId", ExistingWorkPolicy.REPLACE, request(taskId))
            .result.get()
    }
}
