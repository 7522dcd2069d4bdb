/*
 * Maps comic IDs and relative paths to files under the app's library root and a no-backup staging
 * folder, creating both when constructed.
 */
package com.tordelix.android.platform

import android.content.Context
import java.io.File
import java.util.UUID

class FileStore(context: Context) {
    val root = File(context.filesDir, "library").apply { mkdirs() }
    private val staging = File(context.noBackupFilesDir, "imports").apply { mkdirs() }

    fun comicDirectory(id: String) = File(root, validId(id))
    fun stagingDirectory(id: String) = File(staging, validId(id))

    fun resolve(relative: String): File {
        val resolved = File(root, relative).canonicalFile
        // Canonicalizing resolves ".." and symlinks; the trailing separator rejects the root
        // itself and sibling folders such as "library2".
        require(resolved.path.startsWith(root.canonicalPath + File.separator)) { "Invalid library path" }
        return resolved
    }

    private fun validId(id: String): String {
        // Throws IllegalArgumentException for any id that is not UUID-shaped, so an id cannot
        // contain path segments.
        UUID.fromString(id)
        return id
    }
}
