/*
 * Opens a ZIP comic archive, indexes its image entries and streams single images out under size
 * limits. The entry-name charset is chosen before indexing. The constructor then rejects split
 * archives and encrypted ones opened without a password, and keeps only the headers that
 * ArchiveImageIndex accepts. copyImage reads by those indexed names, and its byte counter spans
 * every call on one instance, so the expanded limit caps the whole archive. Construction closes
 * the zip on failure; after that the caller must close it.
 */
package com.tordelix.core

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.nio.charset.Charset

class ZipImageArchive(
    file: File, private val limits: ImportLimits = ImportLimits(), password: CharArray? = null,
) : Closeable {
    init {
        // Checked before opening, so an oversized file is never parsed.
        if (file.length() > limits.maxInputBytes) throw ComicImportException("文件超过 2 GB 上限")
    }

    private val zip: ZipFile = open(file, password)
    private val images: Map<String, FileHeader>
    val pages: List<ImageReference>
    private var bytesRead = 0L

    init {
        try {
            if (file.length() > limits.maxInputBytes) throw ComicImportException("文件超过 2 GB 上限")
            val headers = zip.fileHeaders
            if (zip.isSplitArchive) throw ComicImportException("暂不支持分卷 ZIP，请先合并后导入")
            if (zip.isEncrypted && password == null) throw PasswordRequiredException()
            val index = ArchiveImageIndex(limits)
            val map = mutableMapOf<String, FileHeader>()
            headers.forEach { header ->
                index.add(header.fileName, header.uncompressedSize, header.isDirectory)?.let { map[it] = header }
            }
            images = map
            // Page ids step by 1000 in index order, so the third page gets 3000.
            pages = index.ordered().mapIndexed { i, name -> ImageReference(name, (i + 1) * 1_000L) }
        } catch (error: Throwable) {
            // The caller never receives an instance to close, so the zip is closed here before the
            // error is rethrown.
            zip.close(); throw error
        }
    }

    fun copyImage(name: String, output: OutputStream, checkCancelled: () -> Unit = {}) {
        val header = images[name] ?: throw ComicImportException("压缩包图片不存在")
        var entryBytes = 0L
        try {
            zip.getInputStream(header).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    checkCancelled()
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    val count = input.read(buffer); if (count < 0) break
                    entryBytes += count; bytesRead += count
                    // An entry may not exceed its declared size: a header of 100 bytes whose
                    // stream yields 101 fails here.
                    if (entryBytes > limits.maxEntryBytes || entryBytes > header.uncompressedSize
                        || bytesRead > limits.maxExpandedBytes
                    ) {
                        throw ComicImportException("资源解压超过安全上限")
                    }
                    output.write(buffer, 0, count)
                }
            }
        } catch (error: ZipException) {
            if (error.type == ZipException.Type.WRONG_PASSWORD) throw PasswordRequiredException()
            throw ComicImportException("ZIP 图片校验失败，压缩包可能已损坏")
        }
        // A stream that ends short of the declared size also fails, after output has already
        // received the partial bytes.
        if (entryBytes != header.uncompressedSize) throw ComicImportException("ZIP 图片校验失败，压缩包可能已损坏")
    }

    override fun close() { zip.close() }

    companion object {
        // Tries each charset in turn and keeps the first one that decodes every entry name cleanly.
        private fun open(file: File, password: CharArray?): ZipFile {
            listOf("UTF-8", "GB18030", "IBM437").forEach { charset ->
                val candidate = ZipFile(file, password)
                candidate.setCharset(Charset.forName(charset))
                try {
                    // A ZipException while reading headers counts as a failed charset, and the
                    // next one is tried.
                    if (candidate.fileHeaders.none { it.fileName.contains('\uFFFD') }) return candidate
                } catch (_: ZipException) {
                }
                candidate.close()
            }
            throw ComicImportException("ZIP 压缩包损坏或编码不受支持")
        }
    }
}
