/*
 * Declares storage for linked cloud drives and their download tasks. It offers flows to watch
 * drives and downloads, one-shot lookups by id, and updates to a task's state and progress.
 */
package com.tordelix.android.clouddrivemanager

import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.DownloadTask
import kotlinx.coroutines.flow.Flow

interface CloudDao {
    fun observeDrives(): Flow<List<CloudDrive>>
    suspend fun drives(): List<CloudDrive>
    suspend fun drive(id: String): CloudDrive?
    suspend fun driveForUser(userId: String, driveType: Int = CloudDriveKind.PAN123): CloudDrive?
    suspend fun saveDrive(drive: CloudDrive)
    suspend fun renameDrive(id: String, name: String)
    suspend fun deleteDrive(id: String)
    suspend fun insertDownload(task: DownloadTask)
    fun observeDownloads(): Flow<List<DownloadTask>>
    suspend fun downloadsForDrive(id: String): List<DownloadTask>
    suspend fun recoverableDownloads(): List<DownloadTask>
    suspend fun download(id: String): DownloadTask?
    fun observeDownload(id: String): Flow<DownloadTask?>
    suspend fun downloadForSource(key: String): DownloadTask?
    suspend fun downloadState(id: String, state: String, stage: String, error: String? = null, time: Long = System.currentTimeMillis() / 1_000)
    /**
     * The ETag and modified values are stored with the byte count and may be null.
     */
    suspend fun downloadProgress(id: String, bytes: Long, etag: String?, modified: String?, time: Long = System.currentTimeMillis() / 1_000)
    suspend fun deleteDownload(id: String)
    suspend fun clearCompletedDownloads()
}
