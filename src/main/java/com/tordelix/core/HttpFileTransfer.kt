/*
 * Downloads a remote file into a local file, resuming from the local file's current length with a
 * Range request, and checks the result against an MD5 that DownloadProtocol.sourceMd5 derives from
 * sourceEtag, when it yields one. The transfer loop asks open for a response, then lets
 * DownloadProtocol.action decide whether to append, restart from zero, accept the file as
 * complete, or retry once without a range. open follows redirects itself and checks every hop with
 * urlAllowed. The live connection is stored so that cancel, called from another thread, can
 * disconnect it. onProgress reports byte counts together with the validators to persist for a
 * later resume.
 */
package com.tordelix.core

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

/**
 * By default only https URIs that have a host and no user info are accepted; open also rejects
 * user info and fragments, whatever the predicate says.
 */
class HttpFileTransfer(
    private val urlAllowed: (URI) -> Boolean = {
        it.scheme == "https" && it.host != null && it.userInfo == null
    },
) {
    data class Progress(val bytes: Long, val etag: String?, val modified: String?)

    // Volatile so check sees a cancel from another thread; it is never cleared, so every later
    // transfer on this instance fails at its first check.
    @Volatile
    private var cancelled = false

    // Holds the connection in flight so cancel can disconnect it and unblock a pending read;
    // cleared after each response and after each redirect hop.
    @Volatile
    private var connection: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    fun transfer(
        url: URI,
        file: File,
        expectedBytes: Long,
        sourceEtag: String,
        savedEtag: String? = null,
        savedModified: String? = null,
        checkpoint: () -> Unit = {},
        onProgress: (Progress) -> Unit = {},
    ) {
        // The upper bound is Int.MAX_VALUE + 1, so a 2 GiB file is accepted, while a size of 0 is
        // rejected.
        require(expectedBytes in 1..Int.MAX_VALUE.toLong() + 1) { "Invalid download size" }
        require(file.parentFile?.let { it.isDirectory || it.mkdirs() } == true) { "Cannot create download directory" }
        val sourceDigest = DownloadProtocol.sourceMd5(sourceEtag)
        var savedEtag = DownloadProtocol.strongEtag(savedEtag)
        var savedModified = savedModified?.takeIf { it.length in 1..128 && '\r' !in it && '\n' !in it }
        // A file that already has the full length is only checksummed, with no request; a mismatch
        // deletes it and throws RemoteFileChanged.
        if (file.exists() && file.length() == expectedBytes && sourceDigest != null) {
            verify(file, expectedBytes, sourceDigest, checkpoint)
            onProgress(Progress(expectedBytes, savedEtag, savedModified))
            return
        }
        // A partial file that can be neither validated nor checksummed is discarded before resuming.
        if (file.length() > expectedBytes || (file.length() > 0L && savedEtag == null && savedModified == null && sourceDigest == null)) {
            RandomAccessFile(file, "rw").use { it.setLength(0) }
        }
        // Only one RETRY_WITHOUT_RANGE is allowed per call; a second one fails the transfer.
        var rangeFallback = false
        var current = url
        while (true) {
            check(checkpoint)
            val offset = file.length()
            // The ETag is preferred over Last-Modified as the If-Range validator; open sends it
            // only when offset is above 0.
            val response: HttpURLConnection = open(current, offset, savedEtag ?: savedModified) { check(checkpoint) }
            try {
                val status = response.responseCode
                // These statuses are reported as an expired link, while 429 and 5xx become
                // ordinary IOExceptions that the caller may retry.
                if (status in listOf(401, 403, 404, 410)) throw DownloadLinkExpired()
                if (status == 429 || status >= 500) throw IOException("Download server temporarily unavailable")
                val responseEtag = DownloadProtocol.strongEtag(response.getHeaderField("ETag"))
                val responseModified = response.getHeaderField("Last-Modified")
                    ?.takeIf { it.length <= 128 && '\r' !in it && '\n' !in it }
                val bodyLength = response.getHeaderField("Content-Length")?.toLongOrNull()
                val action = try {
                    DownloadProtocol.action(
                        status = status,
                        offset = offset,
                        expected = expectedBytes,
                        contentRange = response.getHeaderField("Content-Range"),
                        length = bodyLength,
                        previousEtag = savedEtag,
                        responseEtag = responseEtag,
                        previousModified = savedModified,
                        responseModified = responseModified,
                    )
                } catch (error: IllegalArgumentException) {
                    // action rejected the response as inconsistent; for a 200 or 206 this means
                    // the remote content changed, so the partial file is deleted.
                    if (status == 200 || status == 206) {
                        file.delete()
                        throw RemoteFileChanged()
                    }
                    throw IOException("Download request failed ($status)")
                }
                if (action == DownloadProtocol.Action.RETRY_WITHOUT_RANGE) {
                    if (rangeFallback) throw IOException("Download server rejected a fresh request")
                    // The file is emptied and the validators cleared, so the next request has
                    // offset 0 and carries neither Range nor If-Range.
                    RandomAccessFile(file, "rw").use { it.setLength(0) }
                    savedEtag = null
                    savedModified = null
                    rangeFallback = true
                    onProgress(Progress(0, null, null))
                    current = url
                    continue
                }
                // No body is read here; the existing file is verified, and this response's
                // validators are reported.
                if (action == DownloadProtocol.Action.COMPLETE) {
                    verify(file, expectedBytes, sourceDigest, checkpoint)
                    onProgress(Progress(expectedBytes, responseEtag, responseModified))
                    return
                }
                // Identity encoding was requested, and any other encoding is rejected, because
                // offsets and lengths would then refer to encoded bytes.
                if (response.getHeaderField("Content-Encoding")?.let {
                        !it.equals("identity", true)
                    } == true
                ) {
                    throw IOException("Unsupported transfer encoding")
                }

                // RESTART means the body holds the whole file, so writing starts at 0; otherwise,
                // for example with offset 1000, bytes are appended from 1000.
                val appendOffset = if (action == DownloadProtocol.Action.RESTART) 0L else offset
                var position = appendOffset
                var bodyBytes = 0L
                var reported = 0L
                RandomAccessFile(file, "rw").use { output ->
                    if (appendOffset == 0L) output.setLength(0)
                    output.seek(appendOffset)
                    onProgress(Progress(appendOffset, responseEtag, responseModified))
                    response.inputStream.use { input ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            check(checkpoint)
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Example: with expectedBytes 5000, position 4096 and a read of 2048,
                            // the total would be 6144, so the file is emptied and the transfer
                            // fails.
                            if (
                                position + read > expectedBytes ||
                                (bodyLength != null && bodyBytes + read > bodyLength)
                            ) {
                                output.setLength(0)
                                throw RemoteFileChanged()
                            }
                            output.write(buffer, 0, read)
                            position += read
                            bodyBytes += read
                            val now = System.nanoTime()
                            // Progress is reported at most about every 250 ms, and also when the
                            // final byte arrives.
                            if (now - reported >= 250_000_000L || position == expectedBytes) {
                                onProgress(Progress(position, responseEtag, responseModified))
                                reported = now
                            }
                        }
                    }
                    // Flushes the written bytes to storage before the file is closed and
                    // checksummed.
                    output.fd.sync()
                }
                // A body shorter than its Content-Length fails, but the bytes already written
                // stay, so a later call resumes from that length.
                if (bodyLength != null && bodyBytes != bodyLength) throw EOFException("Download response was truncated")
                verify(file, expectedBytes, sourceDigest, checkpoint)
                onProgress(Progress(expectedBytes, responseEtag, responseModified))
                return
            } finally {
                // Runs on every exit, including the continue after a range fallback, so no
                // connection outlives its iteration.
                response.disconnect()
                connection = null
            }
        }
    }

    // Cancellation is tested first; the caller's checkpoint may also throw to abort.
    private fun check(checkpoint: () -> Unit) {
        if (cancelled) throw DownloadCancelled()
        checkpoint()
    }

    // A wrong length throws EOFException and keeps the file; without a digest, only the length is
    // checked; a digest mismatch deletes the file.
    private fun verify(
        file: File,
        expectedBytes: Long,
        sourceMd5: String?,
        checkpoint: () -> Unit,
    ) {
        check(checkpoint)
        if (file.length() != expectedBytes) throw EOFException("Download incomplete")
        if (sourceMd5 != null) {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    check(checkpoint)
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Formats the digest as lowercase two-digit hex per byte, which must match sourceMd5
            // exactly.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != sourceMd5) {
                file.delete()
                throw RemoteFileChanged()
            }
        }
    }

    private fun open(initial: URI, offset: Long, validator: String?, checkpoint: () -> Unit): HttpURLConnection {
        var target = initial
        // Allows up to six requests, the initial one plus five redirects; a sixth redirect
        // response throws at it == 5.
        repeat(6) {
            checkpoint()
            require(
                urlAllowed(target) &&
                    target.userInfo == null &&
                    target.fragment == null,
            ) { "Unsafe download URL" }
            val opened = (target.toURL().openConnection() as HttpURLConnection).also { connection = it }
            // Redirects are followed here, not by HttpURLConnection, so urlAllowed checks every
            // hop.
            opened.instanceFollowRedirects = false
            opened.connectTimeout = 20_000
            // Applies to each socket read.
            opened.readTimeout = 20_000
            opened.setRequestProperty("Accept-Encoding", "identity")
            if (offset > 0) {
                opened.setRequestProperty("Range", "bytes=$offset-")
                validator?.let { opened.setRequestProperty("If-Range", it) }
            }
            try {
                // Reading responseCode sends the request; any non-redirect response is returned
                // still open and still stored in connection.
                if (opened.responseCode !in listOf(301, 302, 303, 307, 308)) return opened
                val location = opened.getHeaderField("Location") ?: throw IOException("Missing download redirect")
                if (it == 5) throw IOException("Too many download redirects")
                target = try {
                    // A relative Location is resolved against the current hop, not against the
                    // original URL.
                    target.resolve(location)
                } catch (_: IllegalArgumentException) {
                    throw IOException("Invalid download redirect")
                }
            } catch (error: Exception) {
                opened.disconnect()
                connection = null
                throw error
            }
            opened.disconnect()
            connection = null
        }
        throw IOException("Too many download redirects")
    }
}
