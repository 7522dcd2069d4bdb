/*
 * Lists and downloads comic files from a WebDAV server over OkHttp, keeping every request inside
 * the configured scheme, host, port and base path. The constructor builds one client with fixed
 * timeouts and automatic redirects turned off. For HTTPS it adds a trust manager and a hostname
 * verifier that fall back to a SHA-256 certificate pin, which both read and update through
 * `learnedPin`. `call` sends each request and follows redirects itself. `list` runs a PROPFIND,
 * parses it with `parse`, looks up missing sizes with HEAD and sorts the result. `download`
 * resumes partial files through `Range` and `If-Range` and writes bytes through `copyNetworkFile`.
 */
package com.tordelix.android.clouddrivemanager

import android.os.SystemClock
import android.util.Xml
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.core.ComicFormat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.text.Collator
import java.util.Locale
import java.net.URI
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser

/**
 * One instance owns one OkHttpClient for one service, and `close` shuts it down for good.
 * `allowFirstTrust` lets an HTTPS connection accept an untrusted certificate once, and only while
 * no pin is stored.
 */
class WebDavClient(private val service: NetworkService, allowFirstTrust: Boolean = false) : AutoCloseable {
    /**
     * The PROPFIND body asks for just the five properties that `parse` reads: display name,
     * resource type, length, ETag and last-modified time.
     */
    companion object { private const val PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:displayname/><d:resourcetype/><d:getcontentlength/><d:getetag/><d:getlastmodified/></d:prop></d:propfind>" }
    /**
     * Starts from the pin stored on the service and changes at most once, when a first certificate
     * is accepted during a handshake. Callers can read it but not set it.
     */
    var learnedPin = service.certificatePin
        private set
    private val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(5, TimeUnit.MINUTES)
            .followRedirects(false).followSslRedirects(false)
        // Certificate pinning for HTTPS services
        if (service.type == CloudDriveKind.WEBDAV_HTTPS) {
            val factory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as java.security.KeyStore?)
            // The platform's default X509 trust manager is asked first, so certificates that chain
            // to a system CA pass without any pin.
            val system = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
            val pinned = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = system.checkClientTrusted(chain, authType)
                // A leaf certificate is checked against the pin only after normal chain validation
                // has thrown, and only that `CertificateException` leads to the fallback.
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    try { system.checkServerTrusted(chain, authType) } catch (e: CertificateException) {
                        // Fall back to the learned pin, or learn it when first trust is allowed.
                        val pin = fingerprint(chain[0])
                        // A matching pin is accepted. With no pin stored and first trust allowed,
                        // the leaf fingerprint is stored and the handshake goes on. Any other case
                        // rethrows the original exception.
                        when {
                            pin == learnedPin -> Unit
                            allowFirstTrust && learnedPin == null -> learnedPin = pin
                            else -> throw e
                        }
                    }
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
            }
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(pinned), null) }
            // The default hostname check runs first. When it fails, the host must equal the
            // service host, ignoring case, and the peer's leaf fingerprint must equal
            // `learnedPin`. The pin is stored during the trust check, before this runs, so a
            // certificate learned in the same handshake also passes here.
            builder.sslSocketFactory(ssl.socketFactory, pinned)
                .hostnameVerifier(HostnameVerifier { host, session ->
                    javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session) ||
                        (host.equals(service.host, true) && learnedPin != null && runCatching { fingerprint(session.peerCertificates[0] as X509Certificate) == learnedPin }.getOrDefault(false))
                })
        }
        client = builder.build()
    }

    /**
     * Cancels queued and running calls, drops pooled connections and stops the dispatcher's
     * executor, so no request can run on this instance afterwards.
     */
    override fun close() { client.dispatcher.cancelAll(); client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() }
    /**
     * Hex-encodes the SHA-256 digest of the DER-encoded certificate. The 32 digest bytes become a
     * 64-character lowercase string, the same form as the stored pin.
     */
    private fun fingerprint(cert: X509Certificate): String = java.security.MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

    /**
     * Returns the URL unchanged, or throws a REDIRECT error when it leaves the service's scope.
     */
    private fun requireScoped(url: String): String {
        val target = URI(url)
        val root = service.path.trimEnd('/')
        val path = NetworkService.cleanPath(target.path)
        // A URL with no port is compared using the default port for the service type. With service
        // path `/dav/`, the root is `/dav`: `/dav` and `/dav/comics` pass, but `/davx` fails
        // because only `root` or `root/` prefixes count. A URL with user info, a query or a
        // fragment is rejected.
        if (target.scheme != service.scheme || !target.host.equals(service.host, true) ||
            (if (target.port == -1) NetworkService.defaultPort(service.type) else target.port) != service.port ||
            target.userInfo != null || target.query != null || target.fragment != null || root.isNotEmpty() && path != root && !path.startsWith("$root/"))
            throw CloudError("REDIRECT", "服务返回了无效的文件地址")
        return url
    }

    /**
     * Returns the first response that is neither a redirect nor 401 or 403. The caller must close
     * it.
     */
    private suspend fun call(method: String, url: String, headers: Map<String, String> = emptyMap()): Response {
        var current = url
        var redirects = 0
        // The loop sends at most six requests, so five redirects can be followed and a sixth
        // redirect throws the error after the loop.
        while (redirects < 6) {
            currentCoroutineContext().ensureActive()
            // Each hop passes through `requireScoped` again, so a redirect can't lead outside the
            // service. Sending `Accept-Encoding: identity` makes the server send the body
            // uncompressed, so `Content-Length` counts the file's own bytes, which `download`
            // compares with the task size.
            val request = Request.Builder().url(requireScoped(current)).header("Accept-Encoding", "identity")
            // Basic credentials are encoded as UTF-8 and added to every hop again, since the
            // request is rebuilt each time. When both the username and the password are empty, no
            // header is sent.
            if (service.username.isNotEmpty() || service.password.isNotEmpty()) request.header("Authorization", Credentials.basic(service.username, service.password, Charsets.UTF_8))
            headers.forEach { request.header(it.key, it.value) }
            // Only PROPFIND carries a body; every other method here is sent without one.
            request.method(method, if (method == "PROPFIND") PROPFIND.toRequestBody("application/xml; charset=utf-8".toMediaType()) else null)
            val response = execute(client.newCall(request.build()))
            // 301, 302, 307 and 308 are the only codes handled as redirects. A 303 or any other
            // code is returned to the caller as it is.
            if (response.code !in listOf(301, 302, 307, 308)) {
                if (response.code in listOf(401, 403)) { response.close(); throw CloudError("SERVICE_AUTH", "用户名或密码错误，请检查后重试") }
                return response
            }
            val location = response.header("Location"); response.close()
            val base = URI(current)
            current = location?.let { base.resolve(it).toString() } ?: throw CloudError("REDIRECT", "服务跳转地址无效")
            redirects++
        }
        throw CloudError("REDIRECT", "服务跳转过多，请检查地址")
    }

    // Runs the call asynchronously and cancels it when the coroutine is cancelled.
    private suspend fun execute(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { continuation.resumeWithException(e) }
            // A response that arrives after cancellation is closed instead of being dropped open.
            override fun onResponse(call: Call, response: Response) { continuation.resume(response) { response.close() } }
        })
    }

    /**
     * Returns the direct children of `parent`, folders first and in natural name order, using a
     * Depth 1 PROPFIND.
     */
    suspend fun list(parent: String): CloudDirectory {
        val clean = NetworkService.cleanPath(parent)
        val response = call("PROPFIND", service.url(clean, true), mapOf("Depth" to "1"))
        response.use {
            // Only a 2xx status is parsed, and 404 gets its own message. A WebDAV server normally
            // answers a successful PROPFIND with 207, which falls inside this range.
            if (it.code !in 200..299) throw CloudError("SERVICE", if (it.code == 404) "路径不存在，请检查服务路径" else "无法读取目录（${it.code}），请检查服务配置")
            val bytes = it.body?.byteStream()?.use { input ->
                val output = java.io.ByteArrayOutputStream(); val buffer = ByteArray(8192)
                // The body is read in 8 KB chunks and cancellation is checked before each one.
                // More than 8,388,608 bytes (8 MiB) in total aborts the listing.
                while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read); if (output.size() > 8_388_608) throw CloudError("DIRECTORY", "目录过大，请缩小服务路径") }
                output.toByteArray()
            } ?: throw CloudError("SERVICE", "服务目录响应为空")
            // Relative hrefs are resolved against the URL of the last hop, because
            // `response.request` is the request that actually produced this body after any
            // redirects.
            val discovered = parse(bytes, it.request.url.toString(), clean)
            // One semaphore with four permits is shared by all the HEAD lookups of this listing.
            val limit = Semaphore(4)
            val all = coroutineScope { listFiles(discovered, limit) }
            return CloudDirectory(sortNetworkFiles(all), null)
        }
    }

    // Files listed without a length get it from a HEAD request, at most `limit` at a time; files
    // whose size stays unknown are left out, since a download needs it.
    private suspend fun CoroutineScope.listFiles(items: List<CloudFile>, limit: Semaphore): List<CloudFile> =
        items.map { item ->
            async {
                // Directories and files that already have a length of 0 or more are returned as
                // they are, without a request.
                if (item.isDirectory || item.size >= 0) item
                else limit.withPermit {
                    runCatching {
                        call("HEAD", service.url(item.id)).use { response ->
                            response.header("Content-Length")?.toLongOrNull()?.takeIf { response.code in 200..299 }
                        }
                    }.getOrNull()
                }?.let { item.copy(size = it) }
            }
        }.awaitAll().filterNotNull()

    /**
     * Turns a multistatus document into `CloudFile` entries that are direct children of `parent`.
     */
    internal fun parse(xml: ByteArray, requestUrl: String, parent: String): List<CloudFile> {
        // Documents that declare a DTD or entities are refused before parsing.
        val text = String(xml, Charsets.UTF_8)
        // A plain text search is used, ignoring case, so a DTD or entity declaration anywhere in
        // the bytes, even inside a comment, rejects the whole response.
        if (text.contains("<!DOCTYPE", true) || text.contains("<!ENTITY", true)) throw CloudError("XML", "服务目录响应无效")
        try {
            // Namespace processing is turned on so that element names are matched only in the
            // `DAV:` namespace. The input encoding is null, so the parser detects it from the
            // bytes.
            val parser = Xml.newPullParser(); parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true); parser.setInput(java.io.ByteArrayInputStream(xml), null)
            val result = mutableListOf<CloudFile>()
            // These fields collect one `response` element. They are reset when each `response`
            // starts.
            var href = ""; var displayName = ""; var isFolder = false; var length: Long = -1; var etag = ""; var modified = ""
            var success = false; var status = ""; var inResponse = false; var inProp = false
            // These fields collect one `propstat`. They are merged into the response fields only
            // when the propstat's status is 2xx.
            var pName = ""; var pFolder = false; var pLength: Long = -1; var pEtag = ""; var pModified = ""
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> if (parser.namespace == "DAV:") when (parser.name) {
                        "response" -> { success = false; inResponse = true; href = ""; displayName = ""; isFolder = false; length = -1; etag = ""; modified = "" }
                        "propstat" -> { inProp = true; status = ""; pName = ""; pFolder = false; pLength = -1; pEtag = ""; pModified = "" }
                        "href" -> if (inResponse && !inProp) href = parser.nextText().trim()
                        "displayname" -> if (inProp) pName = parser.nextText()
                        "collection" -> if (inProp) pFolder = true
                        "getcontentlength" -> if (inProp) pLength = parser.nextText().toLongOrNull() ?: -1
                        "getetag" -> if (inProp) pEtag = parser.nextText()
                        "getlastmodified" -> if (inProp) pModified = parser.nextText()
                        "status" -> if (inProp) status = parser.nextText()
                    }
                    XmlPullParser.END_TAG -> if (parser.namespace == "DAV:") {
                        if (parser.name == "propstat") {
                            // For example, `HTTP/1.1 200 OK` matches, but `HTTP/1.1 404 Not Found`
                            // doesn't, so properties the server reports as missing are thrown
                            // away. The response counts only if at least one propstat matched.
                            if (Regex("HTTP/\\S+ 2[0-9]{2}.*").matches(status.trim())) {
                                success = true
                                if (pName.isNotEmpty()) displayName = pName
                                // The folder flag is ORed across successful propstats. The other
                                // values are replaced only by non-empty or non-negative ones.
                                isFolder = isFolder || pFolder
                                if (pLength >= 0) length = pLength
                                if (pEtag.isNotEmpty()) etag = pEtag
                                if (pModified.isNotEmpty()) modified = pModified
                            }
                            inProp = false
                        } else if (parser.name == "response") {
                            inResponse = false
                            // An href that can't be resolved gives a null, and the entry is
                            // skipped instead of failing the whole parse.
                            val absolute = runCatching { URI(requestUrl).resolve(href) }.getOrNull()
                            if (success && absolute != null && href.isNotEmpty()) runCatching { requireScoped(absolute.toString()) }.onSuccess {
                                val itemPath = NetworkService.cleanPath(absolute.path)
                                val root = service.path.trimEnd('/')
                                // The service root is removed so that ids are relative to it. With
                                // root `/dav`, `/dav/comics/a.cbz` becomes `/comics/a.cbz` with
                                // parent `/comics`. `/dav` itself becomes `/`.
                                val full = itemPath.removePrefix(root).ifEmpty { "/" }
                                val itemParent = full.substringBeforeLast('/', "").ifEmpty { "/" }
                                val name = displayName.ifBlank { full.substringAfterLast('/') }
                                // The entry for the listed folder itself is left out, and so are
                                // deeper paths, dot-names, and files whose names `ComicFormat`
                                // doesn't support.
                                if (full != parent && itemParent == parent && !name.startsWith('.') && (isFolder || ComicFormat.supported(name))) {
                                    // The version string joins the service identity with the ETag,
                                    // or with the last-modified time when there is no ETag.
                                    // Directories are given a size of 0.
                                    result.add(CloudFile(full, name, isFolder, if (isFolder) 0L else length, parent, "${service.identity}|${etag.ifBlank { modified }}", full))
                                }
                            }
                        }
                    }
                }
                event = parser.next()
            }
            // When the same id appears twice, the first entry is kept.
            return result.distinctBy { it.id }
        } catch (e: CloudError) { throw e } catch (_: Exception) { throw CloudError("XML", "服务目录响应无效") }
    }

    /**
     * Appends to or replaces `destination` until it holds exactly `task.size` bytes. `progress`
     * receives the byte count together with the ETag and Last-Modified headers of the response.
     */
    suspend fun download(task: DownloadTask, destination: File, progress: suspend (Long, String?, String?) -> Unit) {
        var offset = destination.length()
        // A weak ETag (`W/...`) can't be used for a ranged `If-Range`, so the last-modified time
        // is used in its place.
        val validator = task.httpEtag?.takeUnless { it.startsWith("W/") } ?: task.httpLastModified
        // A file that is larger than the task, or a partial file with no validator to resume
        // against, is deleted and downloaded again from the start.
        if (offset > task.size || offset > 0 && validator == null) { destination.delete(); offset = 0 }
        // A file that is already complete returns at once, without a request and without a
        // progress call.
        if (offset == task.size) return
        // With 400 of 1000 bytes saved, this sends `Range: bytes=400-` together with the
        // validator. The `!!` can't fail here, because the step above reset `offset` to 0 when the
        // validator was null.
        val headers = if (offset > 0) mapOf("Range" to "bytes=$offset-", "If-Range" to validator!!) else emptyMap()
        call("GET", service.url(task.fileId), headers).use { response ->
            val responseEtag = response.header("ETag"); val responseModified = response.header("Last-Modified")
            if (response.code !in listOf(200, 206)) throw CloudError("DOWNLOAD", "下载失败（${response.code}），请重试")
            if (response.code == 206) {
                // A 206 must report exactly the requested range. For 400 of 1000, that is `bytes
                // 400-999/1000`, and the saved ETag, or the saved last-modified time when there is
                // no ETag, must match the response headers.
                val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(response.header("Content-Range").orEmpty())
                // Resume only when the returned range and validator match the saved task.
                val unchanged = match != null && match.groupValues[1].toLongOrNull() == offset &&
                    match.groupValues[3].toLongOrNull() == task.size && match.groupValues[2].toLongOrNull() == task.size - 1 &&
                    (offset <= 0 || task.httpEtag?.let { it == responseEtag } ?: (task.httpLastModified == responseModified))
                if (!unchanged) throw CloudError("RANGE", "文件已变化，请重新下载")
            } else offset = 0
            val body = response.body ?: throw CloudError("DOWNLOAD", "下载响应为空")
            // The declared length must match the remaining bytes before anything is written.
            if (body.contentLength() >= 0 && body.contentLength() != task.size - offset)
                throw CloudError("RANGE", "文件大小已变化，请重新下载")
            body.byteStream().use {
                copyNetworkFile(task.size, offset, destination, it::read) { copied: Long -> progress(copied, responseEtag, responseModified) }
            }
        }
    }
}

/**
 * Sorts directories before files, and then by name, with the rules given below.
 */
fun sortNetworkFiles(files: List<CloudFile>): List<CloudFile> {
    // `false` sorts before `true`, so negating `isDirectory` puts folders first.
    val folderFirst = compareBy<CloudFile> { !it.isDirectory }
    // The collator is created once per sort and shared by every comparison.
    val chinese = Collator.getInstance(Locale.CHINA)
    return files.sortedWith(folderFirst.thenComparator { a, b ->
        // Natural sort: each name is split into "digit runs" and "non-digit runs", compared run by run.
        // Digit runs are compared as BigInteger, so "10" always sorts after "9", and a run beyond the
        // Long range does not throw NumberFormatException.
        // Non-digit runs use the Chinese Collator. When all shared runs are equal, fewer runs sort first,
        // so "a" sorts before "a1".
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
    // Only files from 1 byte up to 2 GB are accepted.
    if (size !in 1L..2_147_483_648L || offset !in 0..size) {
        throw CloudError("SIZE", "文件为空或超过2 GB上限")
    }
    // Creates any missing parent folders. A failure here shows up when the output stream is
    // opened.
    destination.parentFile?.mkdirs()
    var done = offset
    var lastReport = SystemClock.elapsedRealtime()
    // Progress is reported once before reading starts, so a resumed download shows its starting
    // offset at once.
    progress(done)
    // The file is appended to only when `offset` is greater than 0. Otherwise it is truncated.
    FileOutputStream(destination, offset > 0L).use { output ->
        val buffer = ByteArray(65536)
        while (true) {
            coroutineContext.ensureActive()
            val count = read(buffer)
            if (count < 0) break
            // A read of zero bytes is skipped, without counting it or reporting progress.
            if (count == 0) continue
            done += count
            // The check runs before the write, so the file never grows past `size`.
            if (done > size) throw CloudError("SIZE", "文件大小已变化，请重新下载")
            output.write(buffer, 0, count)
            val now = SystemClock.elapsedRealtime()
            // Progress is limited to one report every 500 ms of elapsed time, plus the reports at
            // the start and the end.
            if (now - lastReport >= 500L) {
                lastReport = now
                progress(done)
            }
        }
        // The data is flushed to the storage device before the stream closes, so a later resume
        // measures only bytes that were actually written.
        output.fd.sync()
    }
    progress(done)
    // A stream that ends early leaves the partial file in place and throws a NETWORK error, so the
    // next `download` call can resume from the file's length.
    if (done != size) throw CloudError("NETWORK", "下载中断，可继续下载")
}
