/*
 * Imports comic files into the library by recording each one as an import task in the database and
 * queuing a ComicImportWorker for it through WorkManager. Local URIs, downloaded cloud files,
 * retries of failed tasks and startup recovery all go through schedule, which adds to one shared
 * unique work chain and tags each request with the task id. Local imports are checked against an
 * access limit computed from the library size plus pending local imports. A mutex serializes the
 * public entry points within this instance.
 */
package com.tordelix.android.comicimporter

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.formatToken
import com.tordelix.android.telemetry.result
import com.tordelix.core.ComicFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ComicImportCoordinator(
    private val context: Context,
    private val graph: AppGraph
) {
    /**
     * Held for the whole of each public method, so that within this instance reservedCount and the
     * task inserts that follow it are not interleaved with another call.
     */
    private val scheduling = Mutex()

    suspend fun enqueue(uris: List<Uri>, nestId: String?): Unit = withContext(Dispatchers.IO) {
        scheduling.withLock {
        if (uris.isEmpty()) return@withContext
        // Duplicate URIs are dropped first. Each name comes from the provider's display name, or
        // else from the last path segment. An unsupported name aborts the whole batch before any
        // task is inserted.
        val resolved = uris.distinct().map { uri ->
            val name = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
            require(ComicFormat.supported(name)) { ComicFormat.selectionMessage }
            uri to name
        }
        // Takes the current reserved count and the batch size. Tasks are inserted only after this
        // returns.
        graph.purchase.requireLocalImportAccess(
            reservedCount(),
            resolved.size
        )
        resolved.forEach { (uri, name) ->
            ImportTask(
                sourceUri = uri.toString(),
                displayName = name,
                nestId = nestId
            ).also { graph.comics.dao.insertTask(it); schedule(it.id) }
        }
        graph.telemetry.result(Event.IMPORT_ENQUEUE, null, "count" to resolved.size, "source" to "local", "in_nest" to (nestId != null))
        }
    }

    suspend fun retry(id: String): Unit = withContext(Dispatchers.IO) { scheduling.withLock {
        val task = graph.comics.dao.task(id) ?: return@withContext
        if (task.state != "failed") return@withContext
        // Only a local task that never produced a comic is checked against the limit again.
        // Cloud-sourced tasks, and tasks whose comic already exists, skip the check.
        if (task.sourceDriveFile == null && graph.comics.dao.comic(id) == null) {
            graph.purchase.requireLocalImportAccess(reservedCount())
        }
        // Moves the task back to queued before it is scheduled again.
        graph.comics.dao.taskState(id, "queued", 0)
        graph.telemetry.track(Event.LIBRARY_ACTION, "action" to "retry")
        schedule(id)
    } }

    // Comics already in the library plus pending local imports that have not produced a comic yet.
    private suspend fun reservedCount(): Int = graph.database.withTransaction {
        // For example, 5 comics plus 2 pending local tasks with no comic gives 7. Pending cloud
        // tasks are not counted.
        graph.comics.dao.count() + graph.comics.dao.pendingTasks().count {
            it.sourceDriveFile == null && graph.comics.dao.comic(it.id) == null
        }
    }

    suspend fun enqueueDownloaded(source: DownloadTask, file: File): Unit = withContext(Dispatchers.IO) {
        scheduling.withLock {
        require(ComicFormat.supported(source.fileName)) { ComicFormat.selectionMessage }
        val existing = graph.comics.dao.task(source.id)
        // A new download becomes a task that reuses the download's id, but only if the file on
        // disk has the expected size. An existing completed task is left as it is, and a failed
        // one is requeued.
        if (existing == null) {
            require(file.isFile && file.length() == source.size) { "下载文件不完整" }
            graph.comics.dao.insertTask(
                ImportTask(
                    id = source.id,
                    sourceUri = Uri.fromFile(file).toString(),
                    displayName = source.fileName,
                    nestId = source.nestId,
                    sourceDriveFile = source.sourceKey
                )
            )
        } else {
            if (existing.state == "completed") return@withContext
            if (existing.state == "failed") {
                graph.comics.dao.taskState(source.id, "queued", 0)
            }
        }
        // The task is scheduled only when no work tagged for it is still pending or running, so
        // repeated calls do not append a second worker. The blocking get() runs on the IO
        // dispatcher.
        val worksFinished = WorkManager.getInstance(context)
            .getWorkInfosByTag("import:${source.id}")
            .get()
            .all { it.state.isFinished }
        if (worksFinished) {
            schedule(source.id)
            graph.telemetry.result(
                Event.IMPORT_ENQUEUE,
                null,
                "source" to "cloud",
                "count" to 1,
                "format" to formatToken(source.fileName)
            )
        }
        }
    }

    suspend fun recover(): Unit = withContext(Dispatchers.IO) { scheduling.withLock {
        graph.comics.dao.pendingTasks().forEach { task ->
            val works: List<WorkInfo> = WorkManager.getInstance(context)
                .getWorkInfosByTag("import:${task.id}")
                .get()
            // all() is true for an empty list, so a pending task with no recorded work is also
            // scheduled.
            if (works.all { it.state.isFinished }) {
                schedule(task.id)
            }
        }
    } }

    private fun schedule(id: String) {
        val request = OneTimeWorkRequestBuilder<ComicImportWorker>()
            .setInputData(workDataOf("taskId" to id))
            .addTag("import:$id")
            .build()
        // APPEND_OR_REPLACE appends each request after the existing chain, and starts a new chain
        // if the old one failed or was cancelled. result.get() blocks until the enqueue is
        // recorded.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "comic-import-queue",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        ).result.get()
    }
}
