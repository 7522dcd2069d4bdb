/*
 * Builds one export file for a list of comics: a PDF, a plain ZIP of images, an EPUB, or, when
 * several comics are exported separately, a ZIP that holds one such file per comic. `export` works
 * on the IO dispatcher inside a fresh folder under the app cache, loads every comic's pages,
 * passes them to `write` and reports start, result and failure to telemetry. `write` streams page
 * images into the chosen container, checking for cancellation between pages, and reports a
 * fraction of progress after each page. `share` and `chooser` then turn the finished file into
 * send or save intents through a `FileProvider` URI.
 */
package com.tordelix.android.comicexporter

import android.content.ClipData
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.Failures
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.result
import com.tordelix.android.ui.reader.ReaderPageLayout
import com.tordelix.core.ComicImportException
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ComicExportManager(private val graph: AppGraph) {
    suspend fun export(
        title: String,
        comics: List<Comic>,
        options: ExportOptions,
        progress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        require(comics.isNotEmpty()) { "没有可导出的漫画" }
        // All exports share this root, and each run gets its own random subfolder, so runs never
        // write into each other's files.
        val cacheRoot = File(graph.application.cacheDir, "comic_exports").apply { mkdirs() }
        // Drop leftovers from exports older than a day
        cacheRoot.listFiles().orEmpty().filter { System.currentTimeMillis() - it.lastModified() > 24 * 3_600_000L }.forEach { it.deleteRecursively() }
        val workDir = File(cacheRoot, UUID.randomUUID().toString()).apply { mkdirs() }
        // Every comic's pages are loaded up front, so an empty comic fails through `require`
        // before any telemetry event is sent or any file is written.
        val groups = comics.map { it to graph.comics.dao.pages(it.id).also { pages -> require(pages.isNotEmpty()) { "漫画没有页面" } } }
        // With a single comic the separate flag is ignored and the file is written directly, with
        // no wrapping ZIP.
        val separate = options.separate && comics.size > 1
        val output = File(workDir, safe(title) + "." + if (separate) "zip" else options.format.extension)
        val started = System.nanoTime()
        graph.telemetry.track(Event.EXPORT_START, "format" to options.format.extension, "count" to comics.size)
        // The catch also receives `CancellationException`, which is recorded as "cancelled" and
        // then thrown again, so cancellation still propagates to the caller.
        runCatching {
            if (separate) {
                ZipOutputStream(output.outputStream().buffered()).use { zip ->
                    groups.forEachIndexed { index, (comic, pages) ->
                        currentCoroutineContext().ensureActive()
                        // The index prefix keeps entries unique and ordered even when two comics
                        // have the same title, for example "0001-A.pdf" and "0002-A.pdf".
                        val name = "%04d-%s.%s".format(index + 1, safe(comic.title), options.format.extension)
                        val file = File(workDir, name)
                        // Maps the inner progress onto this comic's share of the whole. With 4
                        // comics, index 1 and an inner value of 0.5, the result is (1 + 0.5) / 4 =
                        // 0.375.
                        write(file, comic.title, listOf(comic to pages), options) { value -> progress((index + value) / groups.size) }
                        zip.putNextEntry(ZipEntry(name))
                        // Each comic goes to a temporary file first, is then copied in as a
                        // compressed entry, and is deleted right away, so only one inner file is
                        // on disk at a time.
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry(); file.delete()
                    }
                }
            } else write(output, title, groups, options, progress)
            // `write` stops short of 1 because it divides by size + 1. The final 1 is reported
            // only after the whole file is complete.
            currentCoroutineContext().ensureActive(); progress(1f)
            graph.telemetry.result(Event.EXPORT_RESULT, null, "format" to options.format.extension, "count" to comics.size, "duration_ms" to elapsedMs(started))
            output
        }.getOrElse {
            graph.telemetry.track(Event.EXPORT_RESULT, "result" to if (it is CancellationException) "cancelled" else "failure", "format" to options.format.extension, "error_code" to Failures.code(it).name.lowercase(), "duration_ms" to elapsedMs(started))
            // The work folder, including any partial output, is deleted before the error is thrown
            // again, so a failed run leaves nothing behind.
            graph.telemetry.failure("export", it); workDir.deleteRecursively(); throw it
        }
    }

    fun share(file: File): Intent {
        // The URI is built from the provider authority under the app's package name, so the file
        // must sit in a path that provider exposes.
        val uri = FileProvider.getUriForFile(graph.application, "${graph.application.packageName}.feedback", file)
        // A file whose extension matches no export format, such as the wrapping ZIP when that
        // extension is not a format, is sent as `application/octet-stream`.
        val mime = ComicExportFormat.entries.firstOrNull { it.extension == file.extension }?.mime ?: "application/octet-stream"
        // The URI is also put in `ClipData`, so the read-permission flag covers it when the intent
        // reaches the receiving app.
        return Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .apply { clipData = ClipData.newRawUri("", uri) }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun chooser(file: File, saveLabel: String): Intent {
        val share = share(file)
        // The save entry reuses the share intent's MIME type and URI string, passed as the extras
        // "source" and "name" to the in-app save activity.
        val save = Intent(graph.application, ExportSaveActivity::class.java)
            .setType(share.type)
            .putExtra("source", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.toString())
            .putExtra("name", file.name)
        val initial = LabeledIntent(save, graph.application.packageName, saveLabel, android.R.drawable.ic_menu_save)
        // Adding the labelled save intent as an initial intent shows it next to the system share
        // targets.
        return Intent.createChooser(share, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(initial))
    }

    /**
     * Progress is always reported as the number of pages done divided by the page count + 1, so
     * the last step is left for saving or closing the file.
     */
    private suspend fun write(file: File, title: String, groups: List<Pair<Comic, List<Page>>>, options: ExportOptions, progress: (Float) -> Unit) {
        val pages = groups.flatMap { it.second }
        if (options.format == ComicExportFormat.PDF) {
            // PDFBox keeps up to 16 MiB of document data in memory and spills the rest to
            // temporary files in the work folder, which is removed along with the export.
            val memory = MemoryUsageSetting.setupMixed(16L * 1024 * 1024).setTempDir(file.parentFile)
            PDDocument(memory).use { document ->
                document.documentInformation = PDDocumentInformation().apply { this.title = title; creator = "MMReader" }
                pages.forEachIndexed { index, page ->
                    currentCoroutineContext().ensureActive()
                    val source = graph.files.resolve(page.path)
                    // The first three bytes decide whether the image can be embedded as it is or
                    // must be decoded and encoded again.
                    val magic = ByteArray(3); source.inputStream().use { it.read(magic) }
                    val image = when {
                        // Unscaled JPEG and PNG files are embedded without re-encoding
                        options.pdfScale == 1f && magic[0] == 0xFF.toByte() && magic[1] == 0xD8.toByte() -> {
                            source.inputStream().use { JPEGFactory.createFromStream(document, it) }
                        }
                        // Any file whose first byte is 0x89 is treated as PNG here. Pages with
                        // more than 12,000,000 pixels are rejected, so 4000×3000 passes but
                        // 4001×3000 does not.
                        options.pdfScale == 1f && magic[0] == 0x89.toByte() -> {
                            if (page.width.toLong() * page.height > 12_000_000L) throw ComicImportException("图片过大，请降低PDF缩放比例或导出为ZIP")
                            PDImageXObject.createFromFileByContent(source, document)
                        }
                        else -> {
                            // Both sides are scaled and floored to at least 1 pixel. With a 0.5
                            // scale, an 8000×6000 page becomes 4000×3000 = 12,000,000 pixels,
                            // which is just within the limit.
                            val width = (page.width * options.pdfScale).toInt().coerceAtLeast(1)
                            val height = (page.height * options.pdfScale).toInt().coerceAtLeast(1)
                            if (width.toLong() * height > 12_000_000L) throw ComicImportException("图片过大，请降低PDF缩放比例或导出为ZIP")
                            // The scaled copy and the source bitmap are recycled in nested
                            // `finally` blocks, and the copy is recycled only when scaling made a
                            // new bitmap, so a failed encode does not leave native memory held.
                            val bitmap = ReaderPageLayout.decode(source)
                            try {
                                val scaled = if (bitmap.width == width && bitmap.height == height) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, true)
                                try { LosslessFactory.createFromImage(document, scaled) } finally {
                                    if (scaled !== bitmap) scaled.recycle()
                                }
                            } finally {
                                bitmap.recycle()
                            }
                        }
                    }
                    // Page size in points equals the image size in pixels, so each image fills its
                    // page exactly at 1 pt per pixel.
                    val documentPage = PDPage(PDRectangle(image.width.toFloat(), image.height.toFloat())); document.addPage(documentPage)
                    PDPageContentStream(document, documentPage).use { it.drawImage(image, 0f, 0f, image.width.toFloat(), image.height.toFloat()) }
                    // Four pages report 0.2, 0.4, 0.6 and 0.8, and the rest of the range is left
                    // for `document.save`.
                    progress((index + 1f) / (pages.size + 1))
                }
                currentCoroutineContext().ensureActive()
                document.save(file)
            }
        } else ZipOutputStream(file.outputStream().buffered()).use { zip ->
            val epub = options.format == ComicExportFormat.EPUB
            if (epub) {
                // The EPUB container format requires an uncompressed "mimetype" entry as the first
                // item in the archive, which is why it is written before anything else and stored.
                writeText(zip, "mimetype", "application/epub+zip", stored = true)
                writeText(zip, "META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            }
            // `index` counts pages across all comics, so image names and EPUB ids stay unique over
            // the whole export.
            val items = StringBuilder(); val spine = StringBuilder(); val toc = StringBuilder(); var index = 0
            groups.forEachIndexed { groupIndex, (comic, comicPages) ->
                comicPages.forEachIndexed { pageIndex, page ->
                    currentCoroutineContext().ensureActive()
                    val source = graph.files.resolve(page.path); val (mime, extension) = imageType(source)
                    val imageName = "%05d.%s".format(index + 1, extension)
                    // A plain ZIP gets one folder per comic, for example "0002-Title/00007.png".
                    // The image number continues across folders instead of restarting at 1.
                    val entryName = if (epub) "OEBPS/images/$imageName" else "%04d-%s/%s".format(groupIndex + 1, safe(comic.title), imageName)
                    zip.putNextEntry(ZipEntry(entryName))
                    source.inputStream().use { input ->
                        val buffer = ByteArray(1024 * 64)
                        while (true) {
                            // Cancellation is checked between 64 KiB chunks, so a large image can
                            // be stopped partway through the copy.
                            currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break
                            zip.write(buffer, 0, read)
                        }
                    }
                    zip.closeEntry()
                    if (epub) {
                        // Each page adds two manifest items, the image "i<n>" and its XHTML page
                        // "p<n>", and only the XHTML page goes into the spine as the reading
                        // order.
                        val id = "p$index"; items.append("""<item id="i$index" href="images/$imageName" media-type="$mime"/><item id="$id" href="$id.xhtml" media-type="application/xhtml+xml"/>"""); spine.append("""<itemref idref="$id"/>""")
                        // Only the first page of each comic gets a table-of-contents link, so the
                        // navigation has one entry per comic.
                        if (pageIndex == 0) toc.append("""<li><a href="$id.xhtml">${xml(comic.title)}</a></li>""")
                        // The viewport uses the page's stored size, which a fixed-layout reader
                        // uses to size that page.
                        writeText(zip, "OEBPS/$id.xhtml", """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>${xml(comic.title)}</title><meta name="viewport" content="width=${page.width}, height=${page.height}"/><style>html,body{margin:0;padding:0;width:100%;height:100%}img{width:100%;height:100%;object-fit:contain}</style></head><body><img src="images/$imageName" alt="${index + 1}"/></body></html>""")
                    }
                    progress((++index) / (pages.size + 1f))
                }
            }
            if (epub) {
                writeText(zip, "OEBPS/nav.xhtml", """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><head><title>${xml(title)}</title></head><body><nav epub:type="toc"><ol>$toc</ol></nav></body></html>""")
                val uid = UUID.randomUUID()
                // The package is declared pre-paginated, its page order follows the `rtl` option,
                // and it gets a new UUID and the current time to the second each time it is built.
                val opf = """<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" prefix="rendition: http://www.idpf.org/vocab/rendition/#" version="3.0" unique-identifier="uid"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">urn:uuid:$uid</dc:identifier><dc:title>${xml(title)}</dc:title><dc:language>zh</dc:language><meta property="dcterms:modified">${java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)}</meta><meta property="rendition:layout">pre-paginated</meta></metadata><manifest>$items<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/></manifest><spine page-progression-direction="${if (options.rtl) "rtl" else "ltr"}">$spine</spine></package>"""
                writeText(zip, "OEBPS/content.opf", opf)
            }
        }
    }

    // Stored entries need size and CRC up front
    private fun writeText(zip: ZipOutputStream, path: String, value: String, stored: Boolean = false) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // For stored entries, `ZipOutputStream` needs the size, compressed size and CRC-32 set
        // before `putNextEntry`, and these match the uncompressed bytes exactly.
        val entry = ZipEntry(path).apply { if (stored) { method = ZipEntry.STORED; size = bytes.size.toLong(); compressedSize = size; crc = CRC32().apply { update(bytes) }.value } }
        zip.putNextEntry(entry); zip.write(bytes); zip.closeEntry()
    }

    private fun imageType(file: File): Pair<String, String> {
        // Only the first 12 bytes are read. A shorter file leaves the unread bytes as zero, and
        // such a file falls through to the last case.
        val header = file.inputStream().use { ByteArray(12).also { bytes -> it.read(bytes) } }
        val ascii = { start: Int, length: Int -> String(header, start, length, Charsets.UTF_8) }
        return when {
            header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() -> "image/jpeg" to "jpg"
            header[0] == 0x89.toByte() -> "image/png" to "png"
            ascii(0, 3) == "GIF" -> "image/gif" to "gif"
            // A RIFF header is taken as WebP, and any file not recognised by the checks above is
            // labelled BMP.
            ascii(0, 4) == "RIFF" -> "image/webp" to "webp"
            else -> "image/bmp" to "bmp"
        }
    }

    /**
     * `&` is replaced first so that the entities added after it are not escaped a second time.
     */
    private fun xml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
    /**
     * Removes path separators, characters that are not allowed in file names and control
     * characters, then trims spaces and dots and keeps at most 80 characters. For example, " a/b?.
     * " becomes "a_b_", and a name that ends up blank becomes "MMReader".
     */
    private fun safe(value: String) = value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.').take(80).ifBlank { "MMReader" }
}
