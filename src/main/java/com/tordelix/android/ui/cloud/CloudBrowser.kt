/*
 * Immutable state of one drive listing: the folder stack walked so far, loaded files, paging
 * cursor, status flags and selected ids. Updates copy it and replace the whole value.
 */
package com.tordelix.android.ui.cloud

import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.clouddrivemanager.CloudFile
import com.tordelix.android.comicmanager.models.CloudDrive

data class CloudBrowser(
    val drive: CloudDrive,
    val folders: List<CloudFolder> = emptyList(),
    val files: List<CloudFile> = emptyList(),
    val cursor: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val authExpired: Boolean = false,
    val selected: Set<String> = emptySet(),
) {
    /**
     * Uses the deepest folder in the stack, or the drive type's root id when the stack is empty.
     */
    val parentId: String get() = folders.lastOrNull()?.id ?: CloudDriveKind.root(drive.driveType)
    val title: String get() = folders.lastOrNull()?.name ?: drive.name
}
