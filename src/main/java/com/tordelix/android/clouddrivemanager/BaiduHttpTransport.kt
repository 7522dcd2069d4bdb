/*
 * Sends Baidu pan requests as HTTP GETs on the IO dispatcher and returns the status and UTF-8 body
 * as a PanResponse. The endpoint must be one listed in BaiduDriveProvider.endpoints, and the
 * parameters become query parameters. limitedBody reads the success or error stream and stops one
 * byte past 2 MiB, so request can spot an oversized reply and reject it. IO failures become a
 * network CloudError.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BaiduHttpTransport : BaiduTransport {
    override suspend fun request(
        endpoint: String,
        parameters: Map<String, String>,
    ): PanResponse = withContext(Dispatchers.IO) {
        // An endpoint not in the list throws IllegalArgumentException, which the catches below do
        // not wrap.
        require(endpoint in BaiduDriveProvider.endpoints)
        val uri = Uri.parse(endpoint).buildUpon()
            .apply { for ((name, value) in parameters) appendQueryParameter(name, value) }
            .build()
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx reply comes back with its own status and body.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "pan.baidu.com")
            connection.setRequestProperty("Cache-Control", "no-store")
            val status = connection.responseCode
            val bytes = connection.limitedBody(status)
            // limitedBody returns at most 2 MiB + 1 bytes, so any size above 2 MiB means the body
            // was cut off.
            if (bytes.size > 2 * 1024 * 1024) throw CloudError("RESPONSE", "百度网盘响应过大，请稍后重试")
            PanResponse(status, bytes.toString(Charsets.UTF_8))
        } catch (error: CloudError) {
            // This catch comes before IOException, so a CloudError is rethrown as it is instead of
            // becoming the network error.
            throw error
        } catch (error: IOException) {
            // The cause is dropped, and callers see only the generic message.
            throw CloudError("NETWORK", "连接失败，请检查网络后重试")
        } finally {
            connection.disconnect()
        }
    }
}

/** The reply body, error bodies too, read to at most one byte past 2 MiB so an oversized one shows. */
internal fun HttpURLConnection.limitedBody(status: Int): ByteArray {
    // Error statuses read errorStream, which can be null, and a null stream yields an empty array.
    val stream = if (status in 200..299) inputStream else errorStream
    return stream?.use { input ->
        ByteArrayOutputStream().let { output ->
            val buffer = ByteArray(8_192)
            while (output.size() <= 2 * 1024 * 1024) {
                // Each read asks only for what is left to reach 2,097,153 bytes. For example, with
                // 2,097,150 held it asks for 3, and the loop then ends.
                val read = input.read(buffer, 0, minOf(buffer.size, 2 * 1024 * 1024 + 1 - output.size()))
                if (read < 0) break
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    } ?: ByteArray(0)
}
