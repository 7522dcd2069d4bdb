/*
 * Runs one queued cloud download task under WorkManager. It reads the task row by id, checks that
 * the remote file is unchanged, downloads it into the task's target file, hands that file to the
 * importer and waits for the import result, then deletes the temporary folder. Progress is stored
 * in the dao as a state plus a stage, so a task already at the "import" stage skips the transfer
 * and goes straight to importing. A per-task lock from graph.downloads is held for the whole run,
 * and telemetry events mark the start, the transfer and the result of each attempt.
 */
package com.tordelix.android.clouddrivemanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.tordelix.android.R
import com.tordelix.android.account.AccountError
import com.tordelix.android.app.MainActivity
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.formatToken
import com.tordelix.android.telemetry.providerToken
import com.tordelix.android.telemetry.result
import com.tordelix.android.telemetry.sizeBucket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val graph = (context.applicationContext as TordeLixApplication).graph
    internal val dao = graph.database.cloud()

    /**
     * A missing taskId is the only path that returns failure. Apart from a rethrown cancellation,
     * every other outcome, errors included, returns success, so WorkManager does not retry; the
     * failure is recorded in the dao row instead.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString("taskId") ?: return@withContext Result.failure()
        val taskLock = graph.downloads.taskLock(id)
        // The lock is taken before the row is read, so the state check and the later updates for
        // this id do not interleave with other holders of the same lock; the outer finally
        // releases it.
        taskLock.lock()
        try {
            // A deleted task, or one in any state other than the three active ones (for example
            // already completed or failed), ends quietly with success.
            val task = dao.download(id) ?: return@withContext Result.success()
            if (task.state !in listOf(STATE_WAITING, STATE_DOWNLOADING, STATE_HANDLING)) return@withContext Result.success()
            val target = graph.downloads.file(id)
            val startedAt = System.nanoTime()
            val attemptedFormat = formatToken(task.fileName)
            // sourceKey is parsed as JSON for its sourceType field; unparsable JSON or a missing
            // field falls back to 0 before it is mapped to a provider token.
            val attemptedProvider = providerToken(runCatching { JSONObject(task.sourceKey).getInt("sourceType") }.getOrDefault(0))
            val tracker = graph.telemetry
            tracker.track(
                Event.DOWNLOAD_START,
                "provider" to attemptedProvider,
                "format" to attemptedFormat,
                "stage" to task.stage,
                "size_bucket" to sizeBucket(task.size),
                "retry_count" to runAttemptCount,
            )
            try {
                setForeground(notification(task.fileName, 0))
                // Only the download stage transfers data; at the import stage the existing target
                // file is reused.
                if (task.stage == STAGE_DOWNLOAD) {
                    graph.purchase.requireCloudDownloadAccess()
                    // Page through the parent folder until the source file shows up or the listing ends.
                    val seenCursors = mutableSetOf<String>()
                    var cursor: String? = null
                    var pageCount = 0
                    var source: CloudFile? = null
                    do {
                        pageCount++
                        if (pageCount > 10000) throw CloudError("CURSOR", "目录过大，请进入子目录后重试")
                        val page = graph.cloud.listFiles(task.driveId, task.parentId, cursor)
                        source = page.files.firstOrNull { it.id == task.fileId }
                        cursor = page.nextCursor
                        // add returns false when the cursor was already seen, which marks a paging
                        // loop.
                        if (cursor != null && !seenCursors.add(cursor)) throw CloudError("CURSOR", "网盘分页异常，请重试")
                    } while (source == null && cursor != null)
                    // The listed file must still match the size and etag stored on the task; a
                    // missing or changed file fails with a SOURCE error instead of downloading
                    // different content.
                    if (source == null || source.size != task.size || source.etag != task.sourceEtag) {
                        throw CloudError("SOURCE", "网盘文件已变化或被删除，请重新选择文件")
                    }
                    dao.downloadState(id, STATE_DOWNLOADING, STAGE_DOWNLOAD)
                    graph.cloud.downloadFile(task, target) { downloaded, etag, modified ->
                        progress(id, task, downloaded, etag, modified)
                    }
                    // Checking cancellation here stops a worker that was stopped during the
                    // transfer from moving the row on to the import stage.
                    coroutineContext.ensureActive()
                    dao.downloadState(id, STATE_HANDLING, STAGE_IMPORT)
                    tracker.track(
                        Event.DOWNLOAD_TRANSFER,
                        "provider" to attemptedProvider,
                        "format" to attemptedFormat,
                        "duration_ms" to elapsedMs(startedAt),
                    )
                } else {
                    dao.downloadState(id, STATE_HANDLING, STAGE_IMPORT)
                }
                graph.importer.enqueueDownloaded(task, target)
                // Suspends until the import task with the same id reports finished; a null result,
                // or any state other than completed, becomes an IMPORT error that carries the
                // importer's message when it has one.
                val importResult = graph.comics.dao.observeTask(id).first { it.finished }
                if (importResult?.state != "completed") {
                    throw CloudError("IMPORT", importResult?.error ?: "漫画导入失败，请重试")
                }
                // Deletes the whole parent directory of target; if that fails, the row is marked
                // failed even though the comic was already imported.
                if (!target.parentFile!!.deleteRecursively()) throw CloudError("CLEANUP", "漫画已保存，临时文件清理失败，请重试")
                dao.downloadState(id, "completed", STAGE_IMPORT)
                tracker.track(
                    Event.DOWNLOAD_RESULT,
                    "result" to "success",
                    "provider" to attemptedProvider,
                    "format" to attemptedFormat,
                    "duration_ms" to elapsedMs(startedAt),
                )
            } catch (error: CancellationException) {
                // Cancellation is logged and rethrown so the coroutine machinery sees it; the
                // row's state is left unchanged.
                graph.telemetry.track(
                    Event.DOWNLOAD_RESULT,
                    "result" to "cancelled",
                    "provider" to attemptedProvider,
                    "format" to attemptedFormat,
                    "duration_ms" to elapsedMs(startedAt),
                )
                throw error
            } catch (error: Exception) {
                // Only CloudError and AccountError messages reach the user; any other exception
                // gets a generic message about network and free space.
                val message = when(error){
                    is CloudError -> error.message
                    is AccountError -> error.message
                    else -> "下载失败，请检查网络和可用空间后重试"
                }
                // The row is read again because its stage may have moved on during this run; only
                // an active row is marked failed, and it keeps its current stage, so a later run
                // resumes from there.
                val current = dao.download(id)
                if (current?.state in listOf(STATE_WAITING, STATE_DOWNLOADING, STATE_HANDLING)) {
                    dao.downloadState(id, STATE_FAILED, current!!.stage, message)
                }
                graph.telemetry.result(
                    Event.DOWNLOAD_RESULT,
                    error,
                    "provider" to attemptedProvider,
                    "format" to attemptedFormat,
                    "stage" to (current?.stage ?: task.stage),
                    "duration_ms" to elapsedMs(startedAt),
                )
                graph.telemetry.failure("download", error)
            }
            Result.success()
        } finally {
            taskLock.unlock()
        }
    }

    /**
     * Creating the channel on every call is harmless, because re-creating a channel with an
     * existing id does not add a second one. The progress bar is determinate on a 0–100 scale.
     */
    internal fun notification(name: String, progressValue: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel("cloud-downloads", "漫画下载", NotificationManager.IMPORTANCE_LOW)
        )
        val openApp = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, "cloud-downloads")
            .setSmallIcon(R.drawable.ios_download_square)
            .setContentTitle(name)
            .setContentText("漫画下载 · $progressValue%")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setProgress(100, progressValue, false)
            .build()
        // Uses the worker's own UUID, masked to 16 bits, so notification ids stay within
        // 7000..72535 and stay stable across progress updates from the same worker.
        val notificationId = 7000 + (id.hashCode() and 0xffff)
        // On Android Q and later, the foreground service type must be declared, so data sync is
        // passed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    /**
     * These strings are the state and stage values stored in the dao rows; the "completed" state
     * is written as a literal in doWork.
     */
    companion object {
        private const val STATE_WAITING = "waiting"
        private const val STATE_DOWNLOADING = "downloading"
        private const val STATE_HANDLING = "handling"
        private const val STATE_FAILED = "failed"
        private const val STAGE_DOWNLOAD = "download"
        private const val STAGE_IMPORT = "import"
    }
}
