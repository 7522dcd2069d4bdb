/*
 * Downloads a remote file over HTTPS into a local file, resuming from the local file's current
 * length when a validator lets the server confirm the file is unchanged. The download method
 * follows redirects itself, checks the response status and headers against the task's size and
 * validators, and streams the body to disk while reporting progress; it then calls verify on the
 * finished file. The progress callback receives the bytes on disk plus the response's ETag and
 * Last-Modified. An IOException raised inside the try is rethrown as a NETWORK CloudError.
 */
package com.tordelix.android.clouddrivemanager

import android.os.SystemClock
import com.tordelix.android.comicmanager.models.DownloadTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class CloudFileDownloader(
    private val userAgent: String? = null,
    private val connect: (String) -> HttpURLConnection = { raw ->
        val uri = URI(raw)
        require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.fragment == null)
        uri.toURL().openConnection() as HttpURLConnection
    }
) {
    suspend fun download(
        task: DownloadTask,
        destination: File,
        url: String,
        progress: suspend (Long, String?, String?) -> Unit
    ) {
        // The upper bound is 2^31 bytes, so 2 GiB itself is allowed and an empty file is not.
        if (task.size !in 1..2_147_483_648L) {
            throw CloudError("SIZE", "文件为空或超过2 GB上限")
        }
        destination.parentFile?.mkdirs()
        var offset = destination.length()
        // Weak ETags cannot be used for If-Range, fall back to Last-Modified
        val validator = task.httpEtag?.takeUnless { it.startsWith("W/") } ?: task.httpLastModified
        // A partial file is dropped if it is longer than expected, or if no validator exists to
        // make resuming safe. check throws if the delete fails.
        if (offset > task.size || (offset > 0 && validator == null)) {
            if (destination.exists()) check(destination.delete())
            offset = 0
        }
        // A file that is already complete needs no request and goes straight to verification.
        if (offset == task.size) {
            verify(task, destination)
            return
        }
        var connection: HttpURLConnection? = null
        try {
            var target = url
            var redirects = 0
            var etag: String? = null
            var lastModified: String? = null
            while (true) {
                // Up to six redirects are followed, so a seventh redirect response throws here.
                if (redirects >= 6) {
                    throw CloudError("DOWNLOAD", "下载地址跳转过多，请重试")
                }
                coroutineContext.ensureActive()
                connection = connect(target).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    // An identity encoding keeps the byte counts and Content-Range comparable with
                    // task.size.
                    setRequestProperty("Accept-Encoding", "identity")
                    userAgent?.let { setRequestProperty("User-Agent", it) }
                    if (offset > 0) {
                        setRequestProperty("Range", "bytes=$offset-")
                        // With If-Range, a changed file comes back as a full 200, which the else
                        // branch handles by restarting from zero.
                        setRequestProperty("If-Range", validator)
                    }
                }
                val code = connection.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location")
                        ?: throw CloudError("DOWNLOAD", "下载地址无效，请重试")
                    // A relative Location is resolved against the URL that returned it.
                    target = URI(target).resolve(location).toString()
                    connection.disconnect()
                    connection = null
                    redirects++
                    continue
                }
                if (code in setOf(401, 403, 404)) {
                    throw CloudError("LINK", "下载地址已失效，请重试以获取新地址")
                }
                if (code == 416) {
                    throw CloudError("RANGE", "断点已失效，请取消任务后重新下载")
                }
                if (code !in setOf(200, 206)) {
                    throw CloudError("DOWNLOAD", "下载失败（$code），请重试")
                }
                etag = connection.getHeaderField("ETag")
                lastModified = connection.getHeaderField("Last-Modified")
                if (code == 206) {
                    // For example, with offset 1000 and size 5000 the header must read "bytes
                    // 1000-N/5000" with N from 1000 to 4999.
                    val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                        .matchEntire(connection.getHeaderField("Content-Range").orEmpty())
                        ?: throw CloudError("RANGE", "下载响应不完整，请重试")
                    val (start, end, total) = match.destructured
                    if (start.toLong() != offset || end.toLong() < offset ||
                        end.toLong() >= task.size || total.toLong() != task.size
                    ) {
                        throw CloudError("RANGE", "网盘文件已变化，请重新选择文件")
                    }
                    val expectedEtag = task.httpEtag
                    // The task's ETag is compared when present, and Last-Modified only when there
                    // is no ETag.
                    if (expectedEtag != null && etag != expectedEtag) {
                        throw CloudError("RANGE", "网盘文件已变化，请重新选择文件")
                    }
                    if (expectedEtag == null && task.httpLastModified != null &&
                        lastModified != task.httpLastModified
                    ) {
                        throw CloudError("RANGE", "网盘文件已变化，请重新选择文件")
                    }
                    // Continuing the example, if N is 4999 a declared length must be 4999-1000+1 =
                    // 4000.
                    if (connection.contentLengthLong >= 0 &&
                        connection.contentLengthLong != end.toLong() - offset + 1
                    ) {
                        throw CloudError("RANGE", "下载长度异常，请重试")
                    }
                } else {
                    // A 200 response carries the whole file, so the download starts over and the
                    // append flag below becomes false.
                    offset = 0
                    if (connection.contentLengthLong >= 0 && connection.contentLengthLong != task.size) {
                        throw CloudError("RANGE", "网盘文件大小已变化，请重新选择文件")
                    }
                }
                break
            }
            // This first report gives the caller the validators before any bytes are written, so a
            // later attempt can resume with them.
            progress(offset, etag, lastModified)
            var written = offset
            var lastReport = SystemClock.elapsedRealtime()
            connection.inputStream.use { input ->
                FileOutputStream(destination, offset > 0).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // This check comes before the write, so surplus bytes never reach the
                        // file.
                        if (written > task.size) {
                            throw CloudError("RANGE", "下载内容超出文件大小，请重新下载")
                        }
                        output.write(buffer, 0, count)
                        val now = SystemClock.elapsedRealtime()
                        // Reports are sent at most every 500 ms.
                        if (now - lastReport >= 500) {
                            progress(written, etag, lastModified)
                            lastReport = now
                        }
                    }
                    // The data is flushed to storage before the final progress report and
                    // verification.
                    output.fd.sync()
                }
            }
            progress(written, etag, lastModified)
            // A short body leaves the partial file in place, so the next call can resume from its
            // length.
            if (written != task.size) {
                throw CloudError("NETWORK", "下载中断，可继续下载")
            }
            verify(task, destination)
        } catch (error: IOException) {
            throw CloudError("NETWORK", "下载中断，请检查网络后继续")
        } finally {
            connection?.disconnect()
        }
    }

    private suspend fun verify(task: DownloadTask, file: File) {
        if (file.length() != task.size) throw CloudError("SIZE", "下载文件不完整，请重试")
        // Only ETags that look like an MD5 hex digest can be checked
        if (!Regex("(?i)[0-9a-f]{32}").matches(task.sourceEtag)) return
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // The digest is lowercase hex, and the comparison below ignores case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(task.sourceEtag, true)) {
            // A file that fails the check is deleted, so a retry starts from zero instead of
            // resuming corrupt data.
            file.delete()
            throw CloudError("HASH", "文件校验失败，请重新下载")
        }
    }
}
