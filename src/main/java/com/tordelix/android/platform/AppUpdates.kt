/*
 * Fetches a JSON release manifest over HTTPS and turns it into an AppRelease. latest follows
 * redirects by hand and re-checks every hop with trustedHttps, so a redirect cannot move the
 * request off HTTPS. It reads at most 64 KiB of the body before handing it to parse, which checks
 * each field.
 */
package com.tordelix.android.platform

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdates(private val manifestUrl: String) {
    val configured get() = manifestUrl.isNotBlank()

    suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        require(configured) { "暂未配置Android更新地址" }
        var target = trustedHttps(manifestUrl)
        // The loop makes at most four requests, so three redirects can be followed; a redirect on
        // the fourth response ends the loop and reaches the error below.
        repeat(4) {
            val connection = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = false
            }
            try {
                val code = connection.responseCode
                if (code in listOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location") ?: error("更新地址返回无效跳转")
                    // A relative Location such as "../m.json" is resolved against the current
                    // target, then validated again before the next iteration.
                    target = trustedHttps(URI(target).resolve(location).toString())
                    // Moves to the next iteration; the finally block still disconnects this
                    // connection first.
                    return@repeat
                }
                if (code != 200) error("无法检查更新，请稍后重试")
                // Reading one byte past the 65,536 limit shows an oversized body without reading
                // all of it.
                val data = connection.inputStream.use { it.readNBytesCompat(65_537) }
                if (data.size > 65_536) error("更新信息超过大小限制")
                return@withContext parse(String(data))
            } finally {
                connection.disconnect()
            }
        }
        error("更新地址跳转过多")
    }

    companion object {
        fun trustedHttps(value: String): String {
            val uri = URI(value)
            // Rejects non-HTTPS schemes, a missing host, embedded credentials and fragments;
            // toASCIIString percent-encodes any non-ASCII characters.
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null) { "更新链接必须使用HTTPS" }
            return uri.toASCIIString()
        }

        fun parse(raw: String): AppRelease {
            val value = JSONObject(raw)
            val versionCode = value.getLong("versionCode")
            require(versionCode > 0)
            // The name is cut to 80 characters before the blank check, so all-whitespace names
            // still fail.
            val versionName = value.getString("versionName").take(80)
            require(versionName.isNotBlank())
            val hash = value.getString("sha256")
            require(hash.matches(Regex("[0-9a-fA-F]{64}"))) { "更新信息缺少有效校验和" }
            val download = trustedHttps(value.getString("downloadUrl"))
            // optString gives an empty string when notes is absent; notes are capped at 8,000
            // characters.
            return AppRelease(versionCode, versionName, download, hash.lowercase(), value.optString("notes").take(8_000))
        }
    }
}

internal fun InputStream.readNBytesCompat(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (output.size() < maxBytes) {
        // Each read asks only for the remaining room, so the result never exceeds maxBytes; with
        // maxBytes 65,537 it stops at that size even if more data follows.
        val read = read(buffer, 0, minOf(buffer.size, maxBytes - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
