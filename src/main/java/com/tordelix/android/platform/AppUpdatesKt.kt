@file:JvmName("AppUpdatesKt")

package com.tordelix.android.platform

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads until end of stream or maxBytes, whichever comes first, so the result may be shorter but
 * never longer.
 */
internal fun InputStream.readNBytesCompat(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (output.size() < maxBytes) {
        // Each chunk is capped by the remaining allowance.
        val read = read(buffer, 0, minOf(buffer.size, maxBytes - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
