/*
 * Keeps the list of linked drives and sends each file operation either to a network file service
 * or to an OAuth provider, chosen by the drive's type. Authorization starts with
 * beginAuthorization and ends with finishAuthorization. finishAuthorization exchanges the callback
 * code, checks the account, and stores the token before it saves the drive. Provider calls go
 * through authorized, which reads the stored token, refreshes it when needed and runs the call.
 * One Mutex serializes finishAuthorization, unbind and every authorized call, so token reads and
 * writes on the shared store do not interleave.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.comicmanager.models.newId
import com.tordelix.android.comicmanager.models.nowSeconds
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CloudDriveRepository(
    bindings: List<CloudProviderBinding>,
    private val dao: CloudDao,
    private val network: NetworkDriveManager? = null,
) {
    /**
     * Wraps one provider in a single binding and passes no network manager, so network operations
     * on such an instance throw CONFIG.
     */
    constructor(provider: CloudDriveProvider, config: CloudOAuthConfig, dao: CloudDao, tokens: CloudTokenStore) : this(
        listOf(CloudProviderBinding(provider, config, tokens)),
        dao,
    )

    private val providers = bindings.associateBy { it.config.driveType }
    private val lock = Mutex()

    init {
        // associateBy keeps only the last binding for each driveType, so two bindings of the same
        // type make the map smaller than the list and construction fails here.
        require(providers.size == bindings.size)
    }

    val drives: Flow<List<CloudDrive>> = dao.observeDrives()

    private fun binding(type: Int) = providers[type] ?: throw CloudError("PROVIDER", "暂不支持此网盘")

    fun beginAuthorization(driveId: String? = null, driveType: Int = CloudDriveKind.PAN123): CloudAuthorization {
        val item = binding(driveType)
        return CloudAuthorization.create(item.provider, item.config, driveId)
    }

    suspend fun finishAuthorization(auth: CloudAuthorization, callback: Uri): CloudDrive = withContext(Dispatchers.IO) {
        lock.withLock {
            val item = binding(auth.driveType)
            val provider = item.provider
            val token = provider.exchangeCode(auth.consume(callback))
            val user = provider.user(token.access)
            // When an existing drive is being re-authorized, it must still be stored. The check
            // below rejects a callback for a different drive type or user id.
            val expected = auth.expectedDriveId?.let { id ->
                dao.drive(id) ?: throw CloudError("REMOVED", "网盘已解绑，请重新绑定")
            }
            if (expected != null && (expected.driveType != auth.driveType || expected.userId != user.id)) {
                throw CloudError("ACCOUNT", "请选择原来的${CloudDriveKind.name(auth.driveType)}账号重新授权")
            }
            // Reuses the expected drive, or an existing drive of the same user and type, and
            // updates only its nickname. Linking the same account again therefore does not add a
            // second drive. A new drive falls back to the kind's name when the nickname is blank.
            val drive = (expected ?: dao.driveForUser(user.id, auth.driveType))?.copy(nickname = user.nickname)
                ?: CloudDrive(newId(), auth.driveType, user.nickname.ifBlank { CloudDriveKind.name(auth.driveType) }, user.id, user.nickname)
            // The token is stored under the drive id before the drive row is saved.
            item.tokens.write(drive.id, token)
            dao.saveDrive(drive)
            drive
        }
    }

    suspend fun networkConfiguration(id: String) = networkManager().configuration(id)

    suspend fun connectNetwork(name: String, service: NetworkService, id: String? = null) =
        networkManager().connect(name, service, id)

    /**
     * Network drives fail with CONFIG when the repository was built without a NetworkDriveManager.
     */
    private fun networkManager() = network ?: throw CloudError("CONFIG", "文件服务不可用")

    suspend fun listFiles(driveId: String, parentId: String, cursor: String?): CloudDirectory {
        val drive = dao.drive(driveId) ?: throw CloudError("REMOVED", "服务已移除")
        // Network listings ignore the cursor.
        return if (CloudDriveKind.network(drive.driveType)) networkManager().list(driveId, parentId)
        else authorized(driveId) { provider, token -> provider.listFiles(token, parentId, cursor) }
    }

    suspend fun downloadFile(
        task: DownloadTask,
        destination: File,
        progress: suspend (Long, String?, String?) -> Unit,
    ) {
        val drive = dao.drive(task.driveId) ?: throw CloudError("REMOVED", "服务已移除")
        if (CloudDriveKind.network(drive.driveType)) {
            networkManager().download(task, destination, progress)
            return
        }
        // Only the link lookup runs under the lock, through authorized. The download itself runs
        // outside it.
        CloudFileDownloader(downloadUserAgent(task.driveId))
            .download(task, destination, downloadLink(task.driveId, task.fileId), progress)
    }

    suspend fun downloadLink(driveId: String, fileId: String) =
        authorized(driveId) { provider, token -> provider.downloadLink(token, fileId) }

    suspend fun downloadUserAgent(driveId: String): String? {
        val drive = dao.drive(driveId) ?: throw CloudError("REMOVED", "网盘已解绑")
        return binding(drive.driveType).provider.downloadUserAgent
    }

    suspend fun rename(id: String, name: String) {
        require(name.trim().isNotEmpty())
        // Blank names fail require with IllegalArgumentException. Other names are trimmed and cut
        // to 100 characters.
        dao.renameDrive(id, name.trim().take(100))
    }

    suspend fun unbind(id: String): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            // A missing drive skips credential cleanup, but deleteDrive still runs.
            dao.drive(id)?.also {
                if (!CloudDriveKind.network(it.driveType)) binding(it.driveType).tokens.remove(id)
                else networkManager().remove(id)
            }
            dao.deleteDrive(id)
        }
    }

    // Refreshes a token that expires within a minute, and retries once after an auth failure.
    private suspend fun <T> authorized(id: String, block: suspend (CloudDriveProvider, String) -> T) =
        withContext(Dispatchers.IO) {
            lock.withLock {
                val drive = dao.drive(id) ?: throw CloudError("REMOVED", "网盘已解绑，请重新绑定")
                val item = binding(drive.driveType)
                var token = item.tokens.read(id) ?: throw CloudError("AUTH", "网盘授权已失效，请重新授权")
                var attempted = false
                // A null expiresAt counts as never expiring. With expiresAt 1000 and now 950, 1000
                // <= 1010 holds, so the token is refreshed before the call. Setting attempted then
                // blocks a second refresh below.
                if ((token.expiresAt ?: Long.MAX_VALUE) <= nowSeconds() + 60) {
                    token = refresh(item, id, token)
                    attempted = true
                }
                try {
                    block(item.provider, token.access)
                } catch (error: CloudError) {
                    // Errors other than AUTH are rethrown at once. An AUTH error after a refresh
                    // that already happened is also rethrown.
                    if (error.kind != "AUTH" || attempted) throw error
                    token = refresh(item, id, token)
                    block(item.provider, token.access)
                }
            }
        }

    private suspend fun refresh(item: CloudProviderBinding, id: String, old: CloudToken): CloudToken {
        // Without a refresh token, the call fails with AUTH. A refreshed token is saved before it
        // is returned.
        val refresh = old.refresh ?: throw CloudError("AUTH", "网盘授权已失效，请重新授权")
        return item.provider.refreshToken(refresh).also { item.tokens.write(id, it) }
    }
}
