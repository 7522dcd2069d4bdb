/*
 * Opens a zip-packaged EPUB, checks every entry name and size up front, then finds the comic
 * images in spine order. The constructor builds the entry index that every later lookup uses. It
 * closes the zip if any check fails. inspect follows container.xml to the package document and
 * maps manifest ids to items. It walks each spine itemref, taking either the item itself when it
 * is an image or the img/image references in its markup. Both copyImage and xml stream through
 * copyBounded, which shares one running byte counter for the archive's whole lifetime.
 */
package com.tordelix.core

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser

/**
 * Owns the open ZipFile, so callers must close it.
 */
class EpubArchive(file: File, private val limits: ImportLimits = ImportLimits()) : Closeable {
    private val zip = ZipFile(file)
    /**
     * Keyed by raw entry names that passed safeEntry; paths returned by resolve are looked up here
     * as-is.
     */
    private val entries = mutableMapOf<String, ZipEntry>()
    /**
     * Decompressed bytes summed over every copyBounded call. Reading the same entry again still
     * adds to it.
     */
    private var bytesRead = 0L

    init {
        try {
            if (file.length() > limits.maxInputBytes) fail("文件超过 2 GB 上限")
            var expanded = 0L
            zip.entries().asSequence().forEach { entry ->
                if (entries.size >= limits.maxEntries) fail("压缩包条目过多")
                val normalized = safeEntry(entry.name)
                // put returns the previous mapping, so a repeated entry name is rejected.
                if (entries.put(normalized, entry) != null) fail("")
                if (entry.size > limits.maxEntryBytes) fail("单个资源过大")
                // ZipEntry reports -1 when the size is unknown, so only positive sizes count here.
                // copyBounded still caps the bytes actually read.
                if (entry.size > 0) {
                    expanded += entry.size
                    if (expanded > limits.maxExpandedBytes) fail("压缩包展开后超过上限")
                }
            }
        } catch (error: Throwable) {
            // The caller never receives the instance, so the zip must be closed here before
            // rethrowing.
            zip.close()
            throw error
        }
    }

    fun inspect(fallbackTitle: String): EpubDocument {
        val container = xml("META-INF/container.xml")
        val opfPath = container.getElementsByTag("rootfile").firstOrNull()?.attr("full-path")
            ?.let { resolve("", it) } ?: fail("")
        val opf = xml(opfPath)
        val title = listOf("dc:title", "dcterms:title", "title").firstNotNullOfOrNull {
            opf.getElementsByTag(it).firstOrNull()?.text()?.takeIf(String::isNotBlank)
        } ?: fallbackTitle
        val author = opf.getElementsByTag("dc:creator").firstOrNull()?.text().orEmpty()
        val manifest = opf.getElementsByTag("manifest").firstOrNull()?.getElementsByTag("item")
            ?: fail("EPUB 缺少 manifest")
        // associateBy keeps the last item when ids repeat.
        val byId = manifest.associateBy { it.attr("id") }
        val spine = opf.getElementsByTag("spine").firstOrNull()?.getElementsByTag("itemref")
            ?: fail("")
        val pages = mutableListOf<ImageReference>()

        spine.forEachIndexed { chapterIndex, itemRef ->
            val item = byId[itemRef.attr("idref")] ?: fail("EPUB spine 引用了缺失的章节")
            val chapter = resolve(opfPath, item.attr("href")) ?: fail("不支持远程章节")
            // An insertion-ordered set drops repeated references within a chapter but keeps
            // first-seen order.
            val chapterImages = mutableSetOf<String>()
            if (item.attr("media-type").startsWith("image/")) {
                chapterImages.add(chapter)
            } else {
                val html = xml(chapter)
                html.allElements.forEach { element ->
                    val href = when (element.normalName().substringAfter(':')) {
                        "img" -> element.attr("src")
                        "image" -> element.attr("href").ifBlank { element.attr("xlink:href") }
                        else -> ""
                    }
                    if (href.isNotBlank()) {
                        val image = resolve(chapter, href)
                        // A null result means a remote, blank or fragment-only reference, which is
                        // skipped rather than rejected.
                        if (image != null) {
                            if (!entries.containsKey(image)) fail("章节引用的图片不存在")
                            chapterImages.add(image)
                        }
                    }
                }
            }
            // Chapter and image positions together form the page sort key.
            chapterImages.forEachIndexed { pageIndex, image ->
                if (pages.size >= limits.maxImages) fail("${limits.maxImages}")
                // For example, chapter index 1 and page index 2 give 2 * 10,000,000 + 3 * 1,000 =
                // 20,003,000. Keys keep their order while a chapter stays under 10,000 images.
                pages.add(ImageReference(image, (chapterIndex + 1) * 10_000_000L + (pageIndex + 1) * 1_000L))
            }
        }
        if (pages.isEmpty()) fail("未找到漫画图片；当前仅支持图片漫画")
        return EpubDocument(title.trim(), author.trim(), pages)
    }

    fun copyImage(entry: String, output: OutputStream, checkCancelled: () -> Unit = {}) {
        val zipEntry = entries[entry] ?: fail("图片资源不存在")
        zip.getInputStream(zipEntry).use { input -> copyBounded(input, output, limits.maxEntryBytes, checkCancelled) }
    }

    private fun xml(path: String): Document {
        val zipEntry = entries[path] ?: fail(path)
        // This checks the declared size early, and copyBounded enforces the real one.
        if (zipEntry.size > limits.maxDocumentBytes) fail("")
        val output = ByteArrayOutputStream()
        zip.getInputStream(zipEntry).use { input -> copyBounded(input, output, limits.maxDocumentBytes) }
        val text = output.toString(Charsets.UTF_8.name())
        // Documents that declare entities are refused before they reach the parser.
        if (text.contains("<!ENTITY", ignoreCase = true)) fail("不支持 XML 实体声明")
        return Jsoup.parse(text, "", Parser.xmlParser())
    }

    private fun copyBounded(
        input: InputStream,
        output: OutputStream,
        max: Long,
        checkCancelled: () -> Unit = {}
    ) {
        val buffer = ByteArray(64 * 1024)
        var resourceBytes = 0L
        while (true) {
            checkCancelled()
            // Lets a cancelled worker thread stop between buffer reads.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val read = input.read(buffer)
            if (read < 0) return
            resourceBytes += read
            bytesRead += read
            // Two limits apply: max for this one resource, and maxExpandedBytes for everything
            // read so far.
            if (resourceBytes > max || bytesRead > limits.maxExpandedBytes) fail("资源解压超过安全上限")
            output.write(buffer, 0, read)
        }
    }

    override fun close() {
        zip.close()
    }

    companion object {
        private fun fail(message: String): Nothing = throw ComicImportException(message)

        private fun safeEntry(path: String): String {
            if (path.startsWith('/') || path.contains('\\') || path.contains('\u0000') || path.contains(':')) {
                fail("")
            }
            if (path.split('/').any { it == ".." || it == "." }) fail("")
            return path
        }

        fun resolve(base: String, reference: String): String? {
            val cleaned = reference.substringBefore('#').substringBefore('?')
            // Anything with a URI scheme, or a protocol-relative reference, is treated as remote.
            if (cleaned.isBlank() || Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(cleaned) || cleaned.startsWith("//")) return null
            val decoded = try {
                // URLDecoder would turn a bare plus into a space, so it is escaped first to stay
                // literal.
                URLDecoder.decode(cleaned.replace("+", "%2B"), "UTF-8")
            } catch (_: IllegalArgumentException) {
                fail("EPUB 路径编码无效")
            }
            if (decoded.startsWith('/') || decoded.contains('\\') || decoded.contains('\u0000') || decoded.contains(':')) {
                fail("EPUB 资源路径无效")
            }
            // Starts from the base's directory, so "OEBPS/text/ch1.xhtml" gives [OEBPS, text].
            // Resolving "../img/a%20b.jpg#p" against it yields "OEBPS/img/a b.jpg".
            val parts = if (base.contains('/')) base.substringBeforeLast('/').split('/').toMutableList() else mutableListOf()
            for (part in decoded.split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> {
                        // A reference that climbs above the archive root is rejected.
                        if (parts.isEmpty()) fail("")
                        parts.removeAt(parts.lastIndex)
                    }
                    else -> parts.add(part)
                }
            }
            return parts.joinToString("/")
        }
    }
}
