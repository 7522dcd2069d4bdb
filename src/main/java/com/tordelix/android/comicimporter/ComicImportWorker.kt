package com.tordelix.android.comicimporter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.core.ComicImportException
import java.io.File
import java.io.FileOutputStream

internal class ComicImportWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    // Reads only the image bounds to build the page record; undecodable images are rejected.
    private fun imagePage(comicId: String, index: Long, image: File): Page {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(image.absolutePath, options)
        // A bounds-only decode returns null even on success, so failure shows up only as a
        // non-positive width or height.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw ComicImportException("包含无法解码的图片；当前支持 JPEG、PNG、WebP、GIF、BMP")
        }
        return Page(
            comicId = comicId,
            `index` = index,
            imagePath = "$comicId/${image.name}",
            width = options.outWidth,
            height = options.outHeight
        )
    }

    // Downsamples the source by powers of two until it fits 800x1200, then writes it as JPEG.
    private fun createCover(source: File, destination: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val decode = BitmapFactory.Options().apply {
            inSampleSize = 1
            // For example, 3000x4000 stops at inSampleSize 4 and decodes to 750x1000, because 1500
            // is still wider than 800.
            while (bounds.outWidth / inSampleSize > 800 || bounds.outHeight / inSampleSize > 1200) {
                inSampleSize *= 2
            }
        }
        val bitmap = BitmapFactory.decodeFile(source.absolutePath, decode)
            ?: throw ComicImportException("封面生成失败")
        try {
            FileOutputStream(destination).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
        } finally {
            // This runs even when compress fails and check throws, so the decoded pixels are
            // always released.
            bitmap.recycle()
        }
    }
}
