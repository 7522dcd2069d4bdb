/*
 * Turns a cover source into a Bitmap. A File is decoded directly; anything else is cast to a
 * content Uri, copied into a uniquely named cache file under a size cap, and decoded from there.
 * The temporary file is removed whatever happens.
 */
package com.tordelix.android.ui.library

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.tordelix.android.ui.reader.ReaderPageLayout
import java.io.File
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private const val MAX_COVER_SOURCE_BYTES = 134_217_728L

suspend fun decodeCoverSource(
    source: Any?,
    context: Context,
): Bitmap =
    when (source) {
        is File -> ReaderPageLayout.decode(source)
        else -> {
            // The random UUID keeps concurrent loads from writing to the same temp file.
            val temp = File(context.cacheDir, "cover-source-${UUID.randomUUID()}")
            try {
                val resolver = context.contentResolver
                resolver.openInputStream(source as Uri)!!.use { stream ->
                    temp.outputStream().use { output ->
                        // Copy the picked content into a temporary file, rejecting sources above the size cap.
                        val buffer = ByteArray(65536)
                        var copiedBytes = 0L
                        while (true) {
                            // Checking on every chunk lets cancellation stop a long copy.
                            currentCoroutineContext().ensureActive()
                            val read = stream.read(buffer)
                            if (read < 0) break
                            copiedBytes += read.toLong()
                            // The total is checked before each write, so an oversized source
                            // throws IllegalArgumentException and the cache file never holds more
                            // than the cap.
                            require(copiedBytes <= MAX_COVER_SOURCE_BYTES)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                ReaderPageLayout.decode(temp)
            } finally {
                // Runs after success, a failed copy or decode, and cancellation alike.
                temp.delete()
            }
        }
    }

/** The crop sheet's loader: a page's File or a picked content Uri, decoded. */
internal suspend fun loadCoverBitmap(source: Any?, context: Context): Bitmap = decodeCoverSource(source, context)
