package com.tordelix.android.platform

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.tordelix.android.comicmanager.models.Page
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the reader's page menu does with a page image: save it into the shared Pictures collection,
 * or hand it to another app. Shared copies go to the cache folder page_shares, which AppCache
 * counts and clears, and leave through the app's FileProvider.
 */
class PageImageActions(private val context: Context, private val files: FileStore) {
    /** Only before Android 10 does writing to the shared collection need the storage permission. */
    fun needsStoragePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    /** Copies the page's file into Pictures; a failed copy leaves no half-written entry behind. */
    suspend fun save(page: Page): Uri = withContext(Dispatchers.IO) {
        val source = files.resolve(page.path)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name(page, source))
            put(MediaStore.Images.Media.MIME_TYPE, mimeType(source))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) { "无法创建图片文件" }
        try {
            checkNotNull(resolver.openOutputStream(uri)) { "无法写入图片文件" }.use { output ->
                source.inputStream().use { it.copyTo(output) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
        uri
    }

    /** A send intent for a copy of the page in page_shares, readable by the receiving app. */
    suspend fun shareIntent(page: Page): Intent = withContext(Dispatchers.IO) {
        val source = files.resolve(page.path)
        val target = File(File(context.cacheDir, "page_shares").apply { mkdirs() }, name(page, source))
        source.copyTo(target, overwrite = true)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.feedback", target)
        Intent(Intent.ACTION_SEND)
            .setType(mimeType(source))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .also { it.clipData = ClipData.newRawUri(null, uri) }
    }

    private fun name(page: Page, source: File) =
        "page-${page.comicId.take(8)}-${page.index + 1}.${source.extension.ifEmpty { "png" }}"

    private fun mimeType(source: File) =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.extension.lowercase()) ?: "image/png"
}
