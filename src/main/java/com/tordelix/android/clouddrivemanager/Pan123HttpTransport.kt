/*
 * Sends one request to the drive provider's open API over HttpURLConnection on the IO dispatcher
 * and returns the status with the body as text. A null body sends a GET; a map is posted
 * URL-encoded as a form. A token adds a Bearer header. Redirects are not followed, I/O failures
 * become a NETWORK CloudError, and an oversized body becomes a RESPONSE CloudError.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Pan123HttpTransport : Pan123Transport {
    override suspend fun request(
        path: String,
        token: String?,
        body: Map<String, String>?,
    ): PanResponse = withContext(Dispatchers.IO) {
        // Only paths on the open API host can be requested.
        require(path.startsWith("/api/"))
        // The path is appended to the fixed BASE host, so the prefix check above keeps every
        // request on that host.
        val connection = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            // A redirect comes back as its own 3xx status instead of being followed.
            connection.instanceFollowRedirects = false
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Platform", "open_platform")
            connection.setRequestProperty("Cache-Control", "no-store")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // Uri.Builder percent-encodes each pair, e.g. a = "x y" gives a=x%20y. An empty
                // map gives an empty body.
                val form = Uri.Builder().apply { for ((name, value) in body) appendQueryParameter(name, value) }
                    .build().encodedQuery.orEmpty().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form) }
            }
            // Reading the status sends the request and waits for the reply.
            val status = connection.responseCode
            val bytes = connection.limitedBody(status)
            // 2 * 1024 * 1024 is 2,097,152 bytes; a larger body is rejected instead of returned.
            if (bytes.size > 2 * 1024 * 1024) throw CloudError("RESPONSE", "网盘响应过大，请稍后重试")
            PanResponse(status, bytes.toString(Charsets.UTF_8))
        } catch (error: CloudError) {
            // Caught first, so a CloudError passes through unchanged instead of reaching the
            // IOException handler.
            throw error
        } catch (error: IOException) {
            throw CloudError("NETWORK", "连接失败，请检查网络后重试")
        } finally {
            // Runs after success and after every error, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    companion object {
        const val BASE = "https://open-api.123pan.com"
    }
}
