/*
 * Copies user-picked content URIs into a private per-instance cache folder and tracks them in a
 * StateFlow. The same state feeds a plain-text report, a zip that holds the report and every
 * staged file, and a send intent that shares that zip. The busy flag in the shared state keeps
 * add, remove and export from running at the same time. The zip from export is the file that
 * emailIntent expects to receive. onCleared deletes the staging folder and releases it from
 * graph.cache.
 */
package com.tordelix.android.ui.sidebar

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordelix.android.BuildConfig
import com.tordelix.android.app.AppGraph
import java.io.File
import java.io.FileOutputStream
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.withLock

// Attachment limits: total size in bytes and number of files.
private const val MAX_BYTES = 20L * 1024 * 1024
private const val MAX_FILES = 8

const val SUPPORT_EMAIL = "feedback@mail.example"

class FeedbackViewModel(
    private val app: Application,
    private val graph: AppGraph,
) : ViewModel() {
    companion object {
        private const val MAX_ATTACHMENTS = 8
        private const val MAX_BYTES = 20L * 1024 * 1024
    }

    /**
     * Each ViewModel gets its own random staging folder, so two instances never share copies. It
     * is registered with graph.cache before it is created and released in onCleared.
     */
    private val session = File(app.cacheDir, "feedback_staging/${UUID.randomUUID()}").also {
        graph.cache.protectFeedbackSession(it)
        it.mkdirs()
    }
    private val mutable = MutableStateFlow(FeedbackState())
    internal val state: StateFlow<FeedbackState> = mutable.asStateFlow()
    /**
     * Built once at construction, so values such as usable storage are not refreshed later. report
     * passes both keys and values through the current language.
     */
    val deviceInfo: List<Pair<String, String>> = listOf(
        "用户ID" to (graph.accounts.state.value.account?.id ?: "未登录"),
        "设备型号" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "系统版本" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        "应用版本" to BuildConfig.VERSION_NAME,
        "可用存储" to Formatter.formatFileSize(app, app.filesDir.usableSpace)
    )

    fun add(uris: List<Uri>) {
        // busy is set synchronously, before the coroutine starts, so a second call made in the
        // meantime is ignored.
        if (mutable.value.busy || uris.isEmpty()) return
        mutable.value = mutable.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    for (uri in uris) {
                        ensureActive()
                        // A failed check throws, and the catch below turns it into the error
                        // message. Files already copied in this batch stay: with 7 attached and 3
                        // picked, the first is added and the second fails.
                        check(mutable.value.attachments.size < MAX_ATTACHMENTS) { "最多添加8个附件" }
                        val rawName = app.contentResolver.query(
                            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
                        )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "attachment"
                        // Keeps only the last path segment and replaces control characters, then
                        // caps the name at 120 characters. For example, "a/b\\c.txt" becomes
                        // "c.txt", and a blank result becomes "attachment".
                        val safeName = rawName.substringAfterLast('/')
                            .substringAfterLast('\\')
                            .replace(Regex("[\\p{Cntrl}]"), "_")
                            .take(120)
                            .ifBlank { "attachment" }
                        // The copy is named by a random id rather than the display name, so equal
                        // or clashing names never overwrite each other.
                        val id = UUID.randomUUID().toString()
                        val target = File(session, id)
                        try {
                            // The remaining budget counts attachments already added earlier in
                            // this same batch, because state is updated after each file.
                            val used = mutable.value.attachments.sumOf { it.bytes }
                            val remaining = MAX_BYTES - used
                            var total = 0L
                            app.contentResolver.openInputStream(uri).use { input ->
                                check(input != null) { "无法读取所选文件" }
                                target.outputStream().use { output ->
                                    val buffer = ByteArray(32768)
                                    while (true) {
                                        ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        total += read
                                        // The limit is checked before each write, so the copy
                                        // never passes the budget. With 15 MB used, remaining is 5
                                        // MB, and a 6 MB file fails on the chunk that crosses 5
                                        // MB.
                                        check(total <= remaining) { "附件总大小不能超过20MB" }
                                        output.write(buffer, 0, read)
                                    }
                                }
                            }
                            // An attachment enters state only after its whole copy succeeded.
                            mutable.value = mutable.value.copy(
                                attachments = mutable.value.attachments +
                                        FeedbackAttachment(id, safeName, target, total)
                            )
                        } catch (error: Throwable) {
                            // Any failure, cancellation included, removes the partial copy before
                            // the error is passed on.
                            target.delete()
                            throw error
                        }
                    }
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // an error.
                throw cancellation
            } catch (exception: Exception) {
                mutable.value = mutable.value.copy(
                    error = exception.message ?: "附件读取失败，请重试"
                )
            } finally {
                // busy is cleared on success, failure and cancellation alike.
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    // Both pickers hand their Uri lists to add.
    fun importDocuments(uris: List<Uri>) = add(uris)
    fun importMedia(uris: List<Uri>) = add(uris)

    fun remove(id: String) {
        // Refused while busy, so the list cannot shrink under a running add or export.
        if (mutable.value.busy) return
        val target = mutable.value.attachments.firstOrNull { it.id == id } ?: return
        mutable.value = mutable.value.copy(
            attachments = mutable.value.attachments.filterNot { it.id == id },
            error = null
        )
        // The copy is deleted in the background after it has already left state.
        viewModelScope.launch(Dispatchers.IO) { target.file.delete() }
    }

    /**
     * Every label and value goes through the current language. The timestamp is taken at each
     * call, so the zip and the intent text carry different times.
     */
    fun report(type: String, description: String): String {
        val language = graph.settings.language.value
        return buildString {
            appendLine("[MMReader Android feedback] ${language.text(type)}")
            appendLine()
            appendLine("${language.text("问题描述")}:")
            appendLine(description)
            appendLine()
            appendLine("${language.text("设备信息")}:")
            deviceInfo.forEach { (key, value) ->
                appendLine("${language.text(key)}: ${language.text(value)}")
            }
            appendLine("${language.text("提交时间")}: ${ZonedDateTime.now()}")
        }
    }

    suspend fun export(type: String, description: String): File {
        // Throws if another operation is running. busy is set before waiting on graph.cache.mutex,
        // so it stays true during that wait.
        check(!mutable.value.busy)
        mutable.value = mutable.value.copy(busy = true, error = null)
        try {
            return graph.cache.mutex.withLock {
                withContext(Dispatchers.IO) {
                    val exports = File(app.cacheDir, "feedback_exports").apply { mkdirs() }
                    // A random name gives each export its own file.
                    val zipFile = File(exports, "MMReader-feedback-${UUID.randomUUID()}.zip")
                    try {
                        ZipOutputStream(
                            FileOutputStream(zipFile).buffered()
                        ).use { output ->
                            output.putNextEntry(ZipEntry("feedback.txt"))
                            output.write(report(type, description).toByteArray(Charsets.UTF_8))
                            output.closeEntry()
                            // Entries are numbered from 1, so equal display names become distinct
                            // entries, for example "1-a.jpg" and "2-a.jpg".
                            mutable.value.attachments.forEachIndexed { index, attachment ->
                                ensureActive()
                                output.putNextEntry(ZipEntry("${index + 1}-${attachment.name}"))
                                attachment.file.inputStream().use { it.copyTo(output) }
                                output.closeEntry()
                            }
                        }
                    } catch (error: Throwable) {
                        // A half-written zip is removed before the error propagates.
                        zipFile.delete()
                        throw error
                    }
                    zipFile
                }
            }
        } finally {
            // busy is cleared whether the export finished, failed or was cancelled.
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    fun emailIntent(file: File, type: String, description: String): Intent {
        // getUriForFile throws IllegalArgumentException if the file is not under a path that the
        // ".feedback" provider exposes.
        val uri = FileProvider.getUriForFile(
            app, app.packageName + ".feedback", file
        )
        val language = graph.settings.language.value
        return Intent(Intent.ACTION_SEND).apply {
            this.type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, "[MMReader Android feedback] ${language.text(type)}")
            putExtra(Intent.EXTRA_TEXT, report(type, description))
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData together with the read flag lets the grant reach the receiving app
            // for the attached URI.
            clipData = ClipData.newRawUri("feedback", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    override fun onCleared() {
        // Only the staging copies are deleted here; zips in feedback_exports are left in place.
        session.deleteRecursively()
        graph.cache.releaseFeedbackSession(session)
    }
}
