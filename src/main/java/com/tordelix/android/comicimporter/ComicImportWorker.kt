/*
 * Runs one queued comic import in the background, keyed by the "taskId" input. The chosen file is
 * copied into a staging directory and passed to the reader for its format. The extracted images
 * are then moved into the comic's directory, each page's size is recorded, a cover is built and
 * the comic is stored. The task row tracks progress through markParsing. A password error loops
 * through ComicImportPasswordMediator until a reader succeeds or throws something else. Other
 * errors mark the task failed, while a stop leaves it untouched; in every case staging is deleted
 * and the password buffer is zeroed.
 */
package com.tordelix.android.comicimporter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tordelix.android.account.AccountError
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.formatToken
import com.tordelix.android.telemetry.result
import com.tordelix.core.ComicFormat
import com.tordelix.core.ComicImportException
import com.tordelix.core.EpubArchive
import com.tordelix.core.ImportLimits
import com.tordelix.core.MobiPreflight
import com.tordelix.core.PageMode
import com.tordelix.core.PasswordRequiredException
import com.tordelix.core.ZipImageArchive
import com.tordelix.libmobi.NativeMobi
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComicImportWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * The application context must be a TordeLixApplication, or the cast throws when the worker is
     * created.
     */
    internal val graph = (appContext.applicationContext as TordeLixApplication).graph
    internal val dao = graph.comics.dao

    /** What a reader made of the file: its images in reading order and what the comic takes from it. */
    private class Extracted(
        val images: List<File>,
        val title: String,
        val author: String = "",
        val spans: List<PdfImageDocument.Span>? = null,
        val prefersScroll: Boolean = false,
    )

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        /**
         * A missing id fails the work, but a task that no longer exists ends with success, so
         * WorkManager does not run it again.
         */
        val id = inputData.getString("taskId") ?: return@withContext Result.failure()
        val task = dao.task(id) ?: return@withContext Result.success()
        // A finished task is never imported twice.
        if (task.state == "completed" || task.state == "failed") return@withContext Result.success()
        val started = System.nanoTime()
        val token = formatToken(task.displayName)
        val source = if (task.sourceDriveFile == null) "local" else "cloud"
        graph.telemetry.track(Event.IMPORT_START, "format" to token, "source" to source, "retry_count" to runAttemptCount)
        val staging = graph.files.stagingDirectory(id)
        val target = graph.files.comicDirectory(id)
        var password: CharArray? = null
        try {
            val format = ComicFormat.fromFileName(task.displayName) ?: throw ComicImportException(ComicFormat.selectionMessage)
            // Clears anything a previous attempt left in staging before the source is copied
            // again.
            staging.deleteRecursively()
            val output = File(staging, "pages").apply { mkdirs() }
            val input = File(staging, "source.${format.name.lowercase()}")
            markParsing(id, 0)
            (applicationContext.contentResolver.openInputStream(Uri.parse(task.sourceUri)) ?: throw ComicImportException("无法读取所选文件"))
                .use { stream -> input.outputStream().use { stream.copyTo(it) } }
            markParsing(id, 5)
            // Drops only the last extension, so "Vol.1.cbz" gives "Vol.1"; a name such as ".cbz"
            // leaves a blank result, so the whole name is used.
            val fallbackTitle = task.displayName.substringBeforeLast('.').ifBlank { task.displayName }
            // A password error asks the user; a wrong answer asks again, and cancelling fails the task.
            var extracted: Extracted? = null
            var incorrect = false
            while (extracted == null) {
                try {
                    extracted = read(id, format, input, output, password, fallbackTitle)
                } catch (_: PasswordRequiredException) {
                    // Partial images from the failed attempt are removed so the next read starts
                    // from an empty output directory.
                    output.listFiles()?.forEach { it.deleteRecursively() }
                    graph.telemetry.track(Event.IMPORT_PASSWORD, "format" to token)
                    // The previous answer is zeroed before it is replaced by the new one.
                    password?.fill('\u0000')
                    password = ComicImportPasswordMediator.password(id, task.displayName, incorrect)
                    // Every prompt after the first tells the user the last password was wrong.
                    incorrect = true
                }
            }
            // Recreating the target drops pages that an earlier, interrupted attempt may have
            // moved there.
            target.deleteRecursively()
            target.mkdirs()
            val pages = extracted.images.mapIndexed { index, image ->
                checkStopped()
                // Index 0 with extension "png" becomes "00001.png", and a file without an
                // extension becomes "00001.img"; zero padding keeps names in page order when
                // sorted as text.
                val moved = File(target, "%05d.%s".format(index + 1, image.extension.ifEmpty { "img" }))
                // renameTo can fail, for example across file systems, so the image is copied and
                // the original deleted instead.
                if (!image.renameTo(moved)) { image.copyTo(moved, overwrite = true); image.delete() }
                val page = imagePage(id, index.toLong(), moved)
                // Spans run parallel to the images, one per page, and only the PDF reader supplies
                // them.
                extracted.spans?.get(index)?.let { span -> page.copy(sourcePage = span.page, sourceStart = span.start, sourceEnd = span.end) } ?: page
            }
            // The cover comes from the first page; if no images were extracted, first() throws and
            // the task fails with the generic message.
            createCover(graph.files.resolve(pages.first().path), File(target, "cover.jpg"))
            val comic = Comic(
                id = id,
                title = extracted.title.ifBlank { fallbackTitle },
                author = extracted.author,
                format = format.name,
                coverPath = "$id/cover.jpg",
                pageCount = pages.size,
                nestId = task.nestId,
                sourceDriveFile = task.sourceDriveFile,
                config = if (extracted.prefersScroll) ReaderConfig(pageMode = PageMode.SCROLL.code) else ReaderConfig(),
            )
            // The first argument tells storeComic whether the task came from a cloud drive file.
            storeComic(task.sourceDriveFile != null, comic, id, pages)
            graph.telemetry.result(Event.IMPORT_RESULT, null, "format" to token, "source" to source, "page_count" to pages.size, "duration_ms" to elapsedMs(started))
        } catch (error: CancellationException) {
            // A stopped worker leaves the task pending, so recover() schedules it again.
            target.deleteRecursively()
            // Rethrowing lets the coroutine cancellation reach WorkManager instead of being
            // recorded as a failure.
            throw error
        } catch (error: Exception) {
            target.deleteRecursively()
            // Only these exception types show their own message to the user; any other error, or a
            // null message, gets the generic text.
            val message = when (error) {
                is ComicImportException, is PasswordRequiredException, is AccountError -> error.message
                else -> null
            }
            dao.taskState(id, "failed", 0, message ?: "导入失败，请重试")
            graph.telemetry.result(Event.IMPORT_RESULT, error, "format" to token, "source" to source, "duration_ms" to elapsedMs(started))
            graph.telemetry.failure("import", error)
        } finally {
            password?.fill('\u0000')
            staging.deleteRecursively()
        }
        /**
         * Failures are recorded in the task row, so the work still reports success and is not
         * retried by WorkManager.
         */
        Result.success()
    }

    private fun checkStopped() {
        // Turns a WorkManager stop into a CancellationException, which doWork handles by cleaning
        // the target without changing the task state.
        if (isStopped) throw CancellationException("导入已停止")
    }

    /** Runs the reader of the format; images land in output, in reading order. */
    private suspend fun read(id: String, format: ComicFormat, input: File, output: File, password: CharArray?, fallbackTitle: String): Extracted {
        val limits = ImportLimits()
        // Readers call this between copies so that a stop interrupts long extractions.
        val check = ::checkStopped
        return when (format) {
            ComicFormat.ZIP -> ZipImageArchive(input, limits, password).use { zip ->
                Extracted(zip.pages.mapIndexed { index, page ->
                    File(output, "$index.${page.entry.substringAfterLast('.')}").also { file ->
                        file.outputStream().use { zip.copyImage(page.entry, it, check) }
                        // Progress runs from 5 to 90. With 10 pages, the fifth gives 5 + 425 / 10
                        // = 47 in integer math, and the last gives 90.
                        markParsing(id, 5 + 85 * (index + 1) / zip.pages.size)
                    }
                }, fallbackTitle)
            }
            ComicFormat.RAR -> Extracted(RarImageArchive.extract(input, output, limits, password, check).map { image ->
                File(output, image.file.nameWithoutExtension + "." + image.name.substringAfterLast('.')).also { image.file.renameTo(it) }
            }, fallbackTitle)
            ComicFormat.EPUB -> EpubArchive(input, limits).use { epub ->
                val document = epub.inspect(fallbackTitle)
                Extracted(document.pages.mapIndexed { index, page ->
                    File(output, "$index.${page.entry.substringAfterLast('.')}").also { file ->
                        file.outputStream().use { epub.copyImage(page.entry, it, check) }
                        markParsing(id, 5 + 85 * (index + 1) / document.pages.size)
                    }
                }, document.title, document.author)
            }
            ComicFormat.MOBI, ComicFormat.AZW3 -> {
                // The preflight check runs before the native extractor touches the file.
                MobiPreflight.check(input)
                val error = NativeMobi.extract(input.path, output.path)
                // A non-empty result from the native extractor is raised as the import error
                // message.
                if (error.isNotEmpty()) throw ComicImportException(error)
                // The listing order of the native output is not defined, so files are sorted
                // before they become pages.
                val images = output.listFiles().orEmpty().sortedWith(FileNumberComparator())
                // A blank title from the book is replaced by the fallback title when the comic is
                // built.
                Extracted(images, NativeMobi.title(input.path).trim(), NativeMobi.author(input.path).trim())
            }
            ComicFormat.PDF -> {
                // PDFBox needs its resources loaded from the context before any PDF is parsed.
                PDFBoxResourceLoader.init(applicationContext)
                // The PDF reader reports its own progress values through the callback.
                val document = PdfImageDocument.extract(input, output, limits, password, check) { markParsing(id, it) }
                Extracted(document.images, fallbackTitle, spans = document.spans, prefersScroll = document.prefersScroll)
            }
        }
    }

    // Reads only the image bounds to build the page record; undecodable images are rejected.
    private fun imagePage(comicId: String, index: Long, image: File): Page {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(image.absolutePath, options)
        // A failed bounds decode leaves outWidth and outHeight non-positive, so the check also
        // catches formats the platform cannot read.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw ComicImportException("包含无法解码的图片；当前支持 JPEG、PNG、WebP、GIF、BMP")
        }
        return Page(
            comicId = comicId,
            `index` = index,
            path = "$comicId/${image.name}",
            width = options.outWidth,
            height = options.outHeight
        )
    }

    // Downsamples the source by powers of two until it fits 800x1200, then writes it as JPEG.
    private fun createCover(source: File, destination: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val decode = BitmapFactory.Options().apply {
            inSampleSize = 1
            // A 3000x4000 image stops at inSampleSize 4: 1500 still exceeds 800, then 750x1000
            // fits, so the image decodes at about 750x1000.
            while (bounds.outWidth / inSampleSize > 800 || bounds.outHeight / inSampleSize > 1200) {
                inSampleSize *= 2
            }
        }
        val bitmap = BitmapFactory.decodeFile(source.absolutePath, decode)
            ?: throw ComicImportException("封面生成失败")
        try {
            // check throws IllegalStateException when compress reports failure, which ends in the
            // generic failure branch of doWork.
            FileOutputStream(destination).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
        } finally {
            // Pixel memory is released whether or not the JPEG was written.
            bitmap.recycle()
        }
    }

    suspend fun markParsing(id: String, progress: Int) {
        // Each call writes state and progress to the task row; doWork calls it before copying,
        // after copying and while pages are extracted.
        dao.taskState(id, "parsing", progress)
    }
}
