/*
 * Extracts a RAR archive's images into an output folder through the native extractor and returns
 * them in archive order. The native call reports each entry to the sink, which screens it with
 * ArchiveImageIndex. It also reports each written image by its generated file name. Error codes
 * then become import exceptions, and the index's order is mapped onto the written files.
 */
package com.tordelix.android.comicimporter

import com.tordelix.core.ArchiveImageIndex
import com.tordelix.core.ArchiveImages
import com.tordelix.core.ComicImportException
import com.tordelix.core.ImportLimits
import com.tordelix.core.PasswordRequiredException
import com.tordelix.libunrar.NativeRar
import com.tordelix.libunrar.RarSink
import java.io.File

object RarImageArchive {
    data class Image(val name: String, val file: File)

    fun extract(
        input: File,
        output: File,
        limits: ImportLimits = ImportLimits(),
        password: CharArray? = null,
        checkCancelled: () -> Unit = {},
    ): List<Image> {
        if (input.length() > limits.maxInputBytes) {
            throw ComicImportException("文件超过 2 GB 上限")
        }

        val index = ArchiveImageIndex(limits)
        // Keyed by normalized entry name, so a later image with the same normalized name replaces
        // the earlier file.
        val extracted = HashMap<String, File>()
        val error = NativeRar.extract(
            input.path,
            output.path,
            limits.maxEntryBytes,
            limits.maxExpandedBytes,
            object : RarSink {
                override fun password(): String? = password?.concatToString()
                override fun checkCancelled() = checkCancelled.invoke()

                override fun entry(name: String, size: Long, directory: Boolean): Boolean {
                    checkCancelled()
                    // Returns false exactly when the index rejects the entry, that is when add
                    // returns null.
                    return index.add(name, size, directory) != null
                }

                override fun image(name: String, generatedName: String) {
                    // Accepts only bare generated names such as rar-image-12.bin, so the File
                    // built under output stays directly inside it.
                    require(generatedName.matches(Regex("rar-image-[0-9]+\\.bin")))
                    extracted[ArchiveImages.normalize(name)] = File(output, generatedName)
                }
            },
        )
        // PASSWORD gets its own exception type instead of a generic import failure until a password
        // was given: libarchive reads no encrypted RAR, so a given password still ends in PASSWORD.
        if (error == "PASSWORD" && password == null) throw PasswordRequiredException()
        // LINK and NAME share one message, and any unknown code gets the corrupt-archive message.
        if (error != null) {
            val message = when (error) {
                "VOLUME" -> "暂不支持分卷 RAR，请先合并后导入"
                "PASSWORD" -> "暂不支持加密 RAR，请先解密后导入"
                "LIMIT" -> "RAR 解压资源超过安全上限"
                "DICTIONARY" -> "RAR 解压字典超过 64 MB 上限"
                "MEMORY" -> "内存不足，无法解压此 RAR"
                "WRITE" -> "无法保存解压图片，请检查可用空间"
                "LINK" -> "RAR 包含不支持的链接或非法路径"
                "NAME" -> "RAR 包含不支持的链接或非法路径"
                else -> "RAR 压缩包损坏或校验失败"
            }
            throw ComicImportException(message)
        }

        // Each indexed name needs a written file, so one missing image fails the whole import.
        return index.ordered().map { name ->
            Image(name, extracted[name] ?: throw ComicImportException("RAR 图片解压不完整"))
        }
    }
}
