/*
 * Implements a cloud drive provider on Baidu's OAuth and xpan REST endpoints: it builds the
 * authorization URL, exchanges and refreshes tokens, reads the user, pages through directories and
 * produces download links. Every network call goes through request, which sends parameters through
 * the injected transport, parses the body after quoting long integers, and maps status codes and
 * error fields to CloudError kinds. The public suspend methods run inside decode, so a failed
 * require or a missing JSON field becomes a RESPONSE error. Cancellation and CloudError pass
 * through unchanged. Paths and numeric ids are checked before they are sent and again on the rows
 * that come back.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import com.tordelix.android.BuildConfig
import java.math.BigInteger
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class BaiduDriveProvider(
    private val config: BaiduConfig,
    private val transport: BaiduTransport = BaiduHttpTransport(),
) : CloudDriveProvider {
    override val configured: Boolean get() = config.configured
    override val downloadUserAgent = "pan.baidu.com"

    override fun authorizationUrl(state: String): Uri {
        requireConfiguration()
        return Uri.parse(AUTHORIZE).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("scope", "basic,netdisk")
            .appendQueryParameter("display", "mobile")
            .appendQueryParameter("state", state)
            .apply { if (!BuildConfig.DEBUG) appendQueryParameter("force_login", "1") }
            .build()
    }

    override suspend fun exchangeCode(code: String) = token(
        mapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to config.redirectUri),
    )

    override suspend fun refreshToken(refresh: String) = token(mapOf("grant_type" to "refresh_token", "refresh_token" to refresh), refresh)

    private suspend fun token(parameters: Map<String, String>, previousRefresh: String? = null): CloudToken = decode {
        requireConfiguration()
        val response = request(TOKEN, parameters + mapOf("client_id" to config.clientId, "client_secret" to config.clientSecret))
        val access = response.getString("access_token")
        require(access.isNotBlank() && access.length < 32 * 1024)
        // A missing field gives an empty string from optString, and the literal text "null" is
        // treated as missing too.
        val refresh = response.optString("refresh_token").takeIf { it.isNotBlank() && it != "null" } ?: previousRefresh
        val expiresIn = response.getLong("expires_in")
        // Allows from 1 second up to ten 365-day years, which is 315,360,000 seconds.
        require(expiresIn in 1..60L * 60 * 24 * 365 * 10)
        // Stores an absolute expiry in epoch seconds, for example now 1,000,000 plus expires_in
        // 2,592,000 gives 3,592,000.
        CloudToken(access, refresh, System.currentTimeMillis() / 1000 + expiresIn)
    }

    override suspend fun user(accessToken: String): CloudUser = decode {
        val response = request(USER, mapOf("method" to "uinfo", "access_token" to accessToken))
        CloudUser(id(response.getString("uk")), response.optString("netdisk_name").ifBlank { response.getString("baidu_name") })
    }

    override suspend fun listFiles(accessToken: String, parentId: String, cursor: String?): CloudDirectory = decode {
        path(parentId)
        // The cursor is a decimal row offset, and null means the first page. A negative or
        // non-numeric cursor throws, and decode turns that into a RESPONSE error.
        val start = cursor?.toIntOrNull()?.also { require(it >= 0) } ?: if (cursor == null) 0 else throw IllegalStateException("cursor")
        val response = request(FILE, mapOf(
            "method" to "list", "access_token" to accessToken, "dir" to parentId, "start" to start.toString(),
            "limit" to PAGE_SIZE.toString(), "order" to "name", "desc" to "0",
        ))
        val rows = response.getJSONArray("list")
        require(rows.length() <= PAGE_SIZE)
        val files = (0 until rows.length()).map(rows::getJSONObject).map { row ->
            val entryPath = row.getString("path")
            path(entryPath)
            // Every entry must sit directly inside the listed directory. A parent of "/a/"
            // normalizes to "/a", which matches "/a/b.txt". A top-level "/x" yields "", which
            // becomes "/", and a parent of "/" trims to "" and also becomes "/".
            require(entryPath.substringBeforeLast('/').ifEmpty { "/" } == parentId.trimEnd('/').ifEmpty { "/" })
            CloudFile(
                id = id(row.getString("fs_id")),
                name = row.optString("server_filename").takeIf(String::isNotBlank) ?: row.getString("filename"),
                isDirectory = row.getInt("isdir") == 1,
                size = row.getLong("size").also { require(it >= 0) },
                parentId = parentId,
                etag = "baidu:${row.optString("md5")}:${row.optLong("server_mtime")}:${row.getLong("size")}",
                path = entryPath,
            )
        }.filter { it.isDirectory || it.supported }
        // When has_more is absent, a full page is taken to mean more rows may follow.
        val hasMore = if (response.has("has_more")) response.getInt("has_more") == 1 else rows.length() == PAGE_SIZE
        require(!hasMore || rows.length() > 0)
        // The next cursor advances by the raw row count, not the filtered count, so start 200 with
        // 100 rows gives "300". addExact throws on Int overflow, which ends as a RESPONSE error.
        CloudDirectory(files, hasMore.takeIf { it }?.let { Math.addExact(start, rows.length()).toString() })
    }

    override suspend fun downloadLink(accessToken: String, fileId: String): String = decode {
        id(fileId)
        val response = request(META, mapOf(
            "method" to "filemetas", "access_token" to accessToken, "fsids" to "[$fileId]",
            "dlink" to "1", "from_apaas" to "1",
        ))
        val rows = response.getJSONArray("list")
        // Exactly one row must match the id. No match or a duplicate match raises the SOURCE
        // error.
        val row = (0 until rows.length()).map(rows::getJSONObject)
            .singleOrNull { it.getString("fs_id") == fileId }
            ?: throw CloudError("SOURCE", "百度网盘文件已变化或被删除，请重新选择文件")
        require(row.optInt("isdir") == 0)
        val uri = Uri.parse(row.getString("dlink"))
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        // Rejects links with a non-web scheme, user info, a fragment or a non-standard port before
        // any rewriting.
        require(uri.scheme in listOf("http", "https") && uri.userInfo == null && uri.fragment == null && uri.port in listOf(-1, 80, 443))
        require(listOf("baidu.com", "baidupcs.com", "baidubce.com").any { host == it || host.endsWith(".$it") })
        // Rebuilds the link as https with the lowercased host and no explicit port. Every existing
        // access_token query parameter is removed and the current token is appended, so exactly
        // one remains.
        uri.buildUpon().scheme("https").authority(host)
            .encodedQuery(uri.encodedQuery?.split('&')
                ?.filter { Uri.decode(it.substringBefore('=')) != "access_token" }
                ?.joinToString("&"))
            .appendQueryParameter("access_token", accessToken).build().toString()
    }

    private suspend fun request(endpoint: String, parameters: Map<String, String>): JSONObject {
        val response = transport.request(endpoint, parameters)
        val json = runCatching { JSONObject(response.body.exactIntegers()) }.getOrNull()
        val error = json?.optString("error")
        // errno takes precedence over error_code, and a response with neither counts as code 0.
        val code = when {
            json?.has("errno") == true -> json.optInt("errno")
            json != null -> json.optInt("error_code", 0)
            else -> 0
        }
        // Authorization failures are checked first, so a 429 that also carries an auth code
        // reports AUTH, not RATE.
        if (response.status == 401 || code in listOf(-6, 110, 111) || error in listOf("invalid_grant", "invalid_token", "expired_token")) {
            throw CloudError("AUTH", "百度网盘授权已失效，请重新授权")
        }
        if (response.status == 429) throw CloudError("RATE", "百度网盘请求过于频繁，请稍后重试")
        if (response.status in 200..299 && error.isNullOrBlank() && code == 0) {
            return json ?: throw CloudError("RESPONSE", "百度网盘响应异常，请稍后重试")
        }
        throw CloudError("API", if (code == 0) "百度网盘请求失败，请稍后重试" else "百度网盘请求失败（$code），请稍后重试")
    }

    private fun requireConfiguration() {
        if (!configured) throw CloudError("CONFIG", "百度网盘授权暂不可用，请稍后重试")
    }

    private fun path(value: String) {
        // Paths must be absolute, at most 4096 characters, and free of NUL characters.
        require(value.startsWith('/') && value.length <= 4096 && '\u0000' !in value)
        // A "." or ".." segment anywhere is rejected, while empty segments from doubled or
        // trailing slashes are allowed.
        require(value.split('/').none { it == "." || it == ".." })
    }

    private fun id(value: String): String {
        // The id must be 1 to 20 ASCII digits and no greater than the largest unsigned 64-bit
        // value.
        require(value.matches(Regex("[0-9]{1,20}")) && BigInteger(value) <= BigInteger("18446744073709551615"))
        return value
    }

    // Turns any unexpected parsing failure into a response error, keeping cancellation and cloud errors as they are.
    private inline fun <T> decode(block: () -> T): T = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: CloudError) {
        throw error
    } catch (_: Exception) {
        throw CloudError("RESPONSE", "百度网盘响应异常，请稍后重试")
    }

    companion object {
        const val AUTHORIZE = "https://openapi.baidu.com/oauth/2.0/authorize"
        const val TOKEN = "https://openapi.baidu.com/oauth/2.0/token"
        const val USER = "https://pan.baidu.com/rest/2.0/xpan/nas"
        const val FILE = "https://pan.baidu.com/rest/2.0/xpan/file"
        const val META = "https://pan.baidu.com/rest/2.0/xpan/multimedia"
        const val PAGE_SIZE = 100
        /**
         * Holds the four endpoints that request is called with; AUTHORIZE is only opened in a
         * browser and is not included.
         */
        val endpoints = setOf(TOKEN, FILE, META, USER)

        // Wraps long integer literals in quotes so that JSON parsing keeps them exact.
        private fun String.exactIntegers(): String {
            val output = StringBuilder(length)
            var index = 0
            var inString = false
            var escaped = false
            while (index < length) {
                val character = this[index]
                if (inString) {
                    output.append(character)
                    // Escape tracking keeps a backslash-escaped quote from ending the string, so
                    // digits inside strings are never touched.
                    index++
                    if (escaped) escaped = false
                    else if (character == '\\') escaped = true
                    else if (character == '"') inString = false
                } else if (character == '"') {
                    inString = true
                    output.append(character)
                    index++
                } else if (character.isDigit() || character == '-') {
                    var end = index + 1
                    while (end < length && this[end] in "0123456789") end++
                    val value = substring(index, end)
                    // Only runs of 16 or more digits are quoted, for example 1234567890123456
                    // becomes "1234567890123456", while 15-digit values stay numeric. In "1.5" the
                    // '.' splits the number into two short runs, which are copied unchanged.
                    if (value.length >= 16 && value.all(Char::isDigit)) {
                        output.append('"').append(value).append('"')
                    } else {
                        output.append(value)
                    }
                    index = end
                } else {
                    output.append(character)
                    index++
                }
            }
            return output.toString()
        }

    }
}
