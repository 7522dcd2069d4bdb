package com.tordelix.android.clouddrivemanager

import android.os.SystemClock
import kotlinx.coroutines.ensureActive
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.text.Collator
import java.util.Locale
import kotlin.coroutines.coroutineContext

fun sortNetworkFiles(files: List<CloudFile>): List<CloudFile> {
    // False sorts before true, so directories come first.
    val folderFirst = compareBy<CloudFile> { !it.isDirectory }
    val chinese = Collator.getInstance(Locale.CHINA)
    return files.sortedWith(folderFirst.thenComparator { a, b ->
        // 自然排序：把名字切成 "数字段" 与 "非数字段" 再逐段比较。
        // 数字段用 BigInteger 比，这样 "10" 稳定排在 "9" 之后，也不会因为超过
        // Long 范围而抛 NumberFormatException。
        // 非数字段用中文 Collator 比；前面各段都相等时段数少的排前，
        // 所以 "a" 排在 "a1" 之前。
        val regex = Regex("[0-9]+|[^0-9]+")
        val aParts = regex.findAll(a.name).map { it.value }.toList()
        val bParts = regex.findAll(b.name).map { it.value }.toList()
        val limit = minOf(aParts.size, bParts.size)
        var result = 0
        for (index in 0 until limit) {
            val aPart = aParts[index]
            val bPart = bParts[index]
            result = if (aPart.all { it.isDigit() } && bPart.all { it.isDigit() }) {
                BigInteger(aPart).compareTo(BigInteger(bPart))
            } else {
                chinese.compare(aPart, bPart)
            }
            if (result != 0) break
        }
        if (result != 0) result else aParts.size.compareTo(bParts.size)
    })
}

suspend fun copyNetworkFile(
    size: Long,
    offset: Long,
    destination: File,
    read: (ByteArray) -> Int,
    progress: suspend (Long) -> Unit
) {
    // 只接受 1 字节到 2 GB 的文件
    if (size !in 1L..2_147_483_648L || offset !in 0..size) {
        throw CloudError("SIZE", "文件为空或超过2 GB上限")
    }
    destination.parentFile?.mkdirs()
    var done = offset
    var lastReport = SystemClock.elapsedRealtime()
    // A resumed copy reports its starting offset instead of zero.
    progress(done)
    // A positive offset appends to the partial file to resume; offset 0 truncates it.
    FileOutputStream(destination, offset > 0L).use { output ->
        val buffer = ByteArray(65536)
        while (true) {
            coroutineContext.ensureActive()
            val count = read(buffer)
            if (count < 0) break
            if (count == 0) continue
            done += count
            // Checked before writing, so the file never holds more than size bytes when the source
            // grows.
            if (done > size) throw CloudError("SIZE", "文件大小已变化，请重新下载")
            output.write(buffer, 0, count)
            val now = SystemClock.elapsedRealtime()
            if (now - lastReport >= 500L) {
                lastReport = now
                progress(done)
            }
        }
        // Flushes to disk before the final size check and report.
        output.fd.sync()
    }
    progress(done)
    // A short read leaves the partial file in place, so a later call can resume with offset set to
    // done.
    if (done != size) throw CloudError("NETWORK", "下载中断，可继续下载")
}
