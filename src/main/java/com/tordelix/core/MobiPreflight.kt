/*
 * Rejects MOBI/AZW3 files whose layout or declared sizes fall outside fixed bounds by throwing
 * ComicImportException. check opens the file read-only, checks its length and the BOOKMOBI
 * signature, reads the record offset table, then inspects header fields of the first record and of
 * every record tagged MOBI. Nothing is returned, and passing means only that these header checks
 * held.
 */
package com.tordelix.core

import java.io.File
import java.io.RandomAccessFile
import kotlin.text.Charsets

object MobiPreflight {
    private const val MAX_FILE_BYTES = 256L * 1024 * 1024
    private const val MAX_RECORD_BYTES = 128L * 1024 * 1024
    private const val MAX_RECORDS = 10_000

    fun check(file: File) {
        RandomAccessFile(file, "r").use { input ->
            val length = input.length()
            // 86 is the table start at 78 plus one 8-byte entry.
            if (length < 86 || length > MAX_FILE_BYTES) fail("MOBI／AZW3 文件损坏或超过 256 MB 上限")
            input.seek(60)
            val signature = ByteArray(8)
            input.readFully(signature)
            if (!signature.contentEquals("BOOKMOBI".toByteArray(Charsets.US_ASCII))) fail("不是有效的 MOBI／AZW3 漫画")
            input.seek(76)
            val count = input.readUnsignedShort()
            // With count 3 the table ends at 78 + 3×8 = 102, so every offset must point at or past
            // byte 102.
            val tableEnd = 78L + count * 8L
            if (count !in 2..MAX_RECORDS || tableEnd > length) fail("MOBI／AZW3 记录表无效")
            val offsets = LongArray(count)
            repeat(count) { index ->
                input.seek(78L + index * 8L)
                offsets[index] = input.readInt().toLong() and 0xffff_ffffL
                // Offsets must also stay inside the file and rise strictly, which keeps every
                // derived record size positive.
                if (offsets[index] < tableEnd || offsets[index] >= length || (index > 0 && offsets[index] <= offsets[index - 1])) fail("MOBI／AZW3 记录路径或长度无效")
            }
            repeat(count) { index ->
                val size = (offsets.getOrNull(index + 1) ?: length) - offsets[index]
                if (size < 16) { if (index == 0) fail("MOBI／AZW3 首记录损坏"); return@repeat }
                input.seek(offsets[index] + 16)
                // A record of 16 to 19 bytes reads magic 0, so only the first record's header is
                // checked in that case.
                val magic = if (size >= 20) input.readInt() else 0
                // Only the first record and records tagged "MOBI" carry a header to validate.
                if (index != 0 && magic != 0x4d4f4249) return@repeat
                input.seek(offsets[index])
                val compression = input.readUnsignedShort()
                input.skipBytes(2)
                val textBytes = input.readInt().toLong() and 0xffff_ffffL
                val textRecords = input.readUnsignedShort()
                val recordSize = input.readUnsignedShort()
                val encryption = input.readUnsignedShort()
                if (compression !in setOf(1, 2, 0x4448)) fail("MOBI／AZW3 压缩方式不受支持")
                if (encryption != 0) fail("暂不支持 DRM 或受保护的 MOBI／AZW3")
                // The product is computed as Long because two 16-bit values can exceed Int range.
                if (textBytes > MAX_RECORD_BYTES || recordSize.toLong() * textRecords > MAX_RECORD_BYTES || textRecords >= count) fail("MOBI／AZW3 声明的解压文本过大或记录数无效")
            }
        }
    }

    private fun fail(message: String): Nothing = throw ComicImportException(message)
}
