/*
 * Manages network drives by pairing a database record from dao with a service configuration held
 * in store under the same drive id. connect checks a configuration by listing the root folder,
 * then saves the configuration and the record together, restoring the earlier configuration if the
 * record save fails. list and download read the stored configuration and choose an SMB or WebDAV
 * client by its type. connect and remove share one mutex so their writes to the two stores never
 * interleave. list and download do not take that mutex. All work runs on Dispatchers.IO.
 */
package com.tordelix.android.clouddrivemanager

import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.comicmanager.models.newId
import java.io.File
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class NetworkDriveManager(
    private val dao: CloudDao,
    private val store: NetworkServiceStore,
) {
    /**
     * Held only by connect and remove.
     */
    private val lock = Mutex()

    suspend fun configuration(id: String): NetworkService = withContext(Dispatchers.IO) {
        store.read(id) ?: throw CloudError("CONFIG", "服务配置不可用，请编辑服务重新连接")
    }

    suspend fun connect(
        name: String,
        service: NetworkService,
        id: String? = null,
    ): CloudDrive = withContext(Dispatchers.IO) {
        lock.withLock {
            val verified = try {
                val next = service.checked()
                // Type 4 is served over SMB, everything else over WebDAV.
                if (next.type == CloudDriveKind.SMB) {
                    SmbClient(next).list("/")
                    next
                } else {
                    // The pin this client learns while listing the root is copied into the
                    // configuration that gets saved.
                    WebDavClient(next, true).use { client ->
                        client.list("/")
                        next.copy(certificatePin = client.learnedPin)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: CloudError) {
                throw error
            } catch (error: SSLException) {
                throw CloudError("TLS", "安全连接失败，请检查服务证书和地址")
            } catch (error: Exception) {
                throw CloudError("NETWORK", "连接失败，请检查服务地址、端口和网络")
            }
            // If the caller was cancelled during verification, this stops before either store is
            // written.
            currentCoroutineContext().ensureActive()

            // A null id creates a new drive. A given id must still have a record, or the edit
            // fails with REMOVED.
            val current = id?.let { dao.drive(it) ?: throw CloudError("REMOVED", "服务已移除，请重新添加") }
            if (current != null && !CloudDriveKind.network(current.driveType)) {
                throw CloudError("TYPE", "无法修改此网盘类型")
            }
            // For example, "  " falls back to the type's default name, and a 150-character name
            // keeps its first 100 characters.
            val displayName = name.trim().take(100).ifBlank { CloudDriveKind.name(verified.type) }
            val drive = current?.copy(driveType = verified.type, name = displayName)
                ?: CloudDrive(
                    id = newId(),
                    driveType = verified.type,
                    name = displayName,
                )
            // The current configuration is kept so the rollback below can restore it.
            val old = current?.let { store.read(it.id) }
            // Runs without cancellation so that the configuration write and any rollback finish as
            // a pair.
            withContext(NonCancellable) {
                store.write(drive.id, verified)
                try {
                    dao.saveDrive(drive)
                } catch (error: Exception) {
                    // An edit gets its earlier configuration back. A new drive has its fresh
                    // configuration deleted.
                    if (old != null) store.write(drive.id, old) else store.remove(drive.id)
                    throw error
                }
            }
            drive
        }
    }

    suspend fun list(id: String, parent: String): CloudDirectory = withContext(Dispatchers.IO) {
        // A missing configuration throws CONFIG here, outside the translating try.
        val service = configuration(id)
        try {
            if (service.type == CloudDriveKind.SMB) {
                SmbClient(service).list(parent)
            } else {
                WebDavClient(service).use { it.list(parent) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: CloudError) {
            throw error
        } catch (error: SSLException) {
            throw CloudError("TLS", "服务证书发生变化或不可用，请检查服务配置")
        } catch (error: Exception) {
            throw CloudError("NETWORK", "无法读取目录，请检查网络和服务配置")
        }
    }

    suspend fun download(task: DownloadTask, file: File, progress: suspend (Long, String?, String?) -> Unit) {
        withContext(Dispatchers.IO) {
            val service = configuration(task.driveId)
            // Accepts 1 byte up to 2 GiB.
            if (task.size !in 1L..2_147_483_648L) {
                throw CloudError("SIZE", "文件为空或超过2 GB上限")
            }
            if (service.type == CloudDriveKind.SMB) {
                SmbClient(service).download(task, file, progress)
            } else {
                WebDavClient(service).use { it.download(task, file, progress) }
            }
        }
    }

    suspend fun remove(id: String) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // The configuration is removed before the record.
                store.remove(id)
                dao.deleteDrive(id)
            }
        }
    }
}
