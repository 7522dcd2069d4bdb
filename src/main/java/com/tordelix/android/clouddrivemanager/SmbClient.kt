/*
 * Lists and downloads comic files on an SMB share through jcifs, and maps SMB failures to
 * CloudError. Each public call builds a fresh CIFSContext from the service's credentials and
 * closes it in a finally block. That context pins every transport to the configured port. Listing
 * keeps only folders and supported comic files, and tags each entry with an etag. Downloading
 * checks that etag before and after copying, so a transfer resumes only when the remote file has
 * not changed.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.core.ComicFormat
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.util.Properties
import jcifs.Address
import jcifs.CIFSContext
import jcifs.SmbTransportPool
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.context.CIFSContextWrapper
import jcifs.smb.Handler
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class SmbClient(private val service: NetworkService) {
    /**
     * Each call builds a new configuration, so contexts are never shared between list and download
     * calls.
     */
    private fun context(): CIFSContext {
        val props = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "SMB202")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
            setProperty("jcifs.smb.client.connTimeout", "15000")
            setProperty("jcifs.smb.client.soTimeout", "30000")
            setProperty("jcifs.smb.client.responseTimeout", "30000")
            setProperty("jcifs.smb.client.ipcSigningEnforced", "false")
            setProperty("jcifs.smb.client.useNTSmbs", "true")
            setProperty("jcifs.smb.client.enableSMB2", "true")
            setProperty("jcifs.smb.client.port139.enabled", "false")
            setProperty("jcifs.resolveOrder", "DNS")
        }
        val base = BaseContext(PropertyConfiguration(props))
        // A blank username logs on as guest. A name such as "WORK\reader" splits at the first
        // backslash into domain "WORK" and user "reader". A name without a backslash uses an empty
        // domain.
        val authenticated = if (service.username.isBlank()) base.withGuestCrendentials() else {
            val raw = service.username
            val slash = raw.indexOf('\\')
            base.withCredentials(NtlmPasswordAuthenticator(
                if (slash >= 0) raw.substring(0, slash) else "",
                if (slash >= 0) raw.substring(slash + 1) else raw,
                service.password
            ))
        }
        val pool = authenticated.transportPool
        // Every transport is opened on the service's configured port, whatever port jcifs asks for.
        val forced = object : SmbTransportPool by pool {
            override fun getSmbTransport(tc: CIFSContext, name: String, port: Int, exclusive: Boolean, signing: Boolean) =
                pool.getSmbTransport(tc, name, service.port, exclusive, signing)
            override fun getSmbTransport(tc: CIFSContext, address: Address, port: Int, exclusive: Boolean) =
                pool.getSmbTransport(tc, address, service.port, exclusive)
            override fun getSmbTransport(tc: CIFSContext, address: Address, port: Int, exclusive: Boolean, signing: Boolean) =
                pool.getSmbTransport(tc, address, service.port, exclusive, signing)
            override fun getSmbTransport(tc: CIFSContext, address: Address, port: Int, local: InetAddress?, localPort: Int, host: String?, exclusive: Boolean) =
                pool.getSmbTransport(tc, address, service.port, local, localPort, host, exclusive)
            override fun getSmbTransport(tc: CIFSContext, address: Address, port: Int, local: InetAddress?, localPort: Int, host: String?, exclusive: Boolean, signing: Boolean) =
                pool.getSmbTransport(tc, address, service.port, local, localPort, host, exclusive, signing)
        }
        // Wrapping the authenticated context and overriding only getTransportPool keeps its
        // credentials and configuration while sending all connections through the forced pool.
        return object : CIFSContextWrapper(authenticated) {
            override fun getTransportPool(): SmbTransportPool = forced
        }
    }

    private fun resource(context: CIFSContext, relative: String, directory: Boolean): SmbFile {
        // The path is decoded after parsing so that escaped characters reach the server as plain text.
        val url = URL(null, service.url(relative, directory), object : Handler() {
            override fun parseURL(u: URL, spec: String, start: Int, limit: Int) {
                super.parseURL(u, spec, start, limit)
                setURL(u, u.protocol, u.host, u.port, u.authority, u.userInfo, Uri.decode(u.path), u.query, u.ref)
            }
        })
        // The SmbFile is bound to the supplied context, so it uses that context's credentials and
        // port override.
        return SmbFile(url, context)
    }

    /**
     * Returns the direct children of the folder at the cleaned path, or throws CloudError on
     * authentication or I/O failure.
     */
    suspend fun list(parent: String): CloudDirectory {
        val path = NetworkService.cleanPath(parent)
        val context = context()
        try {
            return try {
                resource(context, path, true).use { directory ->
                    val files = directory.listFiles()
                    try {
                        val items = files.mapNotNull { file ->
                            coroutineContext.ensureActive()
                            val name = file.name.trimEnd('/')
                            // Empty names, names starting with a dot and names ending in '$' are
                            // dropped.
                            if (name.isBlank() || name.startsWith('.') || name.endsWith('$')) return@mapNotNull null
                            val isFolder = file.isDirectory
                            if (!isFolder && !ComicFormat.supported(name)) return@mapNotNull null
                            val child = NetworkService.cleanPath(path.trimEnd('/') + "/" + name)
                            CloudFile(
                                id = child,
                                name = name,
                                isDirectory = isFolder,
                                size = if (isFolder) 0L else file.length(),
                                parentId = path,
                                etag = service.identity + "|" + if (isFolder) "" else file.lastModified().toString() + "|" + file.length(),
                                path = child
                            )
                        }
                        CloudDirectory(sortNetworkFiles(items), null)
                    } finally { files.forEach(SmbFile::close) }
                }
            }
            catch (e: SmbAuthException) { throw CloudError("SERVICE_AUTH", "用户名或密码错误，请检查后重试") }
            catch (e: IOException) { throw mapped(e, "无法读取目录，请检查网络和服务配置") }
        } finally {
            // The context is closed whether listing succeeds or fails.
            context.close()
        }
    }

    private fun mapped(error: IOException, message: String): CloudError {
        // Walks the cause chain, limited to 12 throwables, and counts the error as an
        // authentication failure when any link is an SmbAuthException or an SmbException carrying
        // one of the three listed NT status codes.
        val authentication = generateSequence<Throwable>(error) { it.cause }.take(12).any {
            it is SmbAuthException || (it is SmbException && it.ntStatus in setOf(-1073741715, -1073741790, -1073741710))
        }
        val cloudError = CloudError(if (authentication) "SERVICE_AUTH" else "NETWORK", if (authentication) "用户名或密码错误，请检查后重试" else message)
        // The original IOException is kept as the cause so the underlying SMB detail is not lost.
        cloudError.initCause(error)
        return cloudError
    }

    /**
     * Copies the remote file into destination and reports progress with the current etag. An
     * existing partial file is reused only when it still matches the same source version.
     */
    suspend fun download(task: DownloadTask, destination: File, progress: suspend (Long, String?, String?) -> Unit) {
        val context = context()
        try {
            try {
                resource(context, task.fileId, false).use { file ->
                val etag = service.identity + "|" + file.lastModified() + "|" + file.length()
                // The etag is rebuilt in the same "identity|lastModified|length" form that list
                // produces. A source that changed since it was selected fails before any bytes are
                // written.
                if (etag != task.sourceEtag || file.length() != task.size) throw CloudError("SOURCE", "SMB文件已变化，请重新选择文件")
                // A partial file longer than the expected size cannot be a valid prefix, so it is
                // deleted and the copy restarts at 0.
                val safeOffset = destination.length().takeIf { it <= task.size } ?: run { destination.delete(); 0L }
                // A partial file is resumed only when the etag recorded with the task equals the
                // current one. Otherwise it is deleted, because its bytes may come from an older
                // version.
                val offset = if (safeOffset > 0L && task.httpEtag != etag) { destination.delete(); 0L } else safeOffset
                file.openRandomAccess("r").use { random ->
                    random.seek(offset)
                    // The read position is already at offset, so copyNetworkFile continues from
                    // there, reading through the random-access handle.
                    copyNetworkFile(task.size, offset, destination, random::read) { progress(it, etag, null) }
                }
                // The source must be unchanged after the copy, otherwise the file is incomplete.
                resource(context, task.fileId, false).use { verified ->
                    val current = verified.lastModified()
                    // Takes the middle field of sourceEtag as the expected modification time. For
                    // "id|1700000000000|4096" this gives 1700000000000. Text that does not parse
                    // yields null and fails the check.
                    val expected = task.sourceEtag.substringAfter('|').substringBefore('|').toLongOrNull()
                    if (expected == null || current != expected || verified.length() != task.size) throw CloudError("SOURCE", "SMB文件在下载时发生变化，请重新下载")
                }
            }
            }
            catch (e: SmbAuthException) { throw CloudError("SERVICE_AUTH", "用户名或密码错误，请检查后重试") }
            catch (e: IOException) { throw mapped(e, "SMB下载中断，请检查网络后继续") }
        } finally {
            // As in list, the per-call context is closed after success, failure or cancellation.
            context.close()
        }
    }
}
