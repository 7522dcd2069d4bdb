/*
 * Implements a cloud drive provider for the 123 drive service on top of a pluggable transport: it
 * builds the OAuth authorization URL, exchanges or refreshes tokens, and reads user info,
 * directory pages and download links. Every transport reply first passes through response(), which
 * maps HTTP status and OAuth error fields to CloudError kinds. API calls then go through api(),
 * which checks the envelope code and unwraps "data". Field parsing runs inside decode, so
 * malformed or out-of-range values surface as a RESPONSE error.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import java.net.URI
import java.util.concurrent.CancellationException
import org.json.JSONObject

class Pan123Provider(
    private val config: Pan123Config,
    private val transport: Pan123Transport = Pan123HttpTransport(),
) : CloudDriveProvider {
    override val configured: Boolean get() = config.configured

    /**
     * The requested scope grants both read and write access to all files; state is passed through
     * unchanged so it comes back on the redirect.
     */
    override fun authorizationUrl(state: String): Uri {
        if (!configured) throw CloudError("CONFIG", "123网盘授权暂不可用，请稍后重试")
        return Uri.parse("https://yun.123pan.com/auth").buildUpon()
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("notoken", "1")
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "user:base,file:all:read,file:all:write")
            .appendQueryParameter("state", state)
            .build()
    }


    override suspend fun exchangeCode(code: String): CloudToken = token(mapOf(
        "grant_type" to "authorization_code", "code" to code, "redirect_uri" to config.redirectUri,
    ), null)

    override suspend fun refreshToken(refresh: String): CloudToken = token(mapOf(
        "grant_type" to "refresh_token", "refresh_token" to refresh,
    ), refresh)

    /**
     * Client credentials are merged last, so they override any same-named key in params. Expiry
     * becomes absolute epoch seconds: an expires_in of 7200 at now 1,700,000,000 gives
     * 1,700,007,200. The allowed range is 1 to just under 315,360,000 seconds (3650 days), and a
     * missing field yields null.
     */
    private suspend fun token(params: Map<String, String>, previousRefresh: String?): CloudToken {
        if (!configured) throw CloudError("CONFIG", "123网盘授权暂不可用，请稍后重试")
        val body = params + mapOf("client_id" to config.clientId, "client_secret" to config.clientSecret)
        val response = response(transport.request("/api/v1/oauth2/access_token", null, body))
        return decode {
            val access = response.getString("access_token")
            require(access.isNotBlank() && access.length < 32_768)
            // Keep the previous refresh token when the server does not issue a new one
            val refresh = response.optString("refresh_token").let { it.takeIf { it.isNotBlank() && it != "null" } ?: previousRefresh }
            val expires = if (response.has("expires_in")) response.getLong("expires_in").also { seconds -> require(seconds in 1 until 315_360_000) }
                .let { System.currentTimeMillis() / 1_000 + it } else null
            CloudToken(access, refresh, expires)
        }
    }

    /**
     * The uid must be all digits, otherwise decode reports a RESPONSE error.
     */
    override suspend fun user(token: String): CloudUser {
        return decode {
            val data = api("/api/v1/user/info", token)
            val uid = data.getString("uid")
            require(uid.matches(Regex("[0-9]+")))
            CloudUser(uid, data.getString("nickname"))
        }
    }

    /**
     * Both ids are checked as digits before being placed in the query, with pages of at most 100
     * entries. Entries that are trashed or have a status above 100 are dropped. Type 1 marks a
     * directory, and non-directories are kept only when supported.
     */
    override suspend fun listFiles(token: String, parentId: String, cursor: String?): CloudDirectory = decode {
        numeric(parentId)
        cursor?.let(::numeric)
        val path = Uri.parse("/api/v2/file/list").buildUpon()
            .appendQueryParameter("parentFileId", parentId).appendQueryParameter("limit", "100")
            .apply { cursor?.let { appendQueryParameter("lastFileId", it) } }.build().toString()
        val data = api(path, token)
        val list = data.getJSONArray("fileList")
        CloudDirectory((0 until list.length()).map(list::getJSONObject)
            .filter { it.optInt("trashed") == 0 && it.optInt("status") <= 100 }
            .map {
                val id = it.getString("fileId").also(::numeric)
                CloudFile(id, it.getString("filename"), it.getInt("type") == 1,
                    it.getLong("size").also { size -> require(size >= 0) },
                    it.getString("parentFileId"), it.optString("etag"))
            }.filter { it.isDirectory || it.supported },
            // "-1" marks the last page
            data.getString("lastFileId").takeIf { it != "-1" }?.also(::numeric))
    }

    override suspend fun downloadLink(token: String, fileId: String): String {
        return decode {
            numeric(fileId)
            val text = api("/api/v1/file/download_info?fileId=$fileId", token).getString("downloadUrl")
            // Only an absolute https URL with a host, no user info and no fragment is accepted;
            // the original text is returned, not a re-serialized URI.
            val url = URI(text); require(url.scheme == "https" && url.host != null && url.userInfo == null && url.fragment == null)
            text
        }
    }

    private suspend fun api(path: String, token: String?): JSONObject {
        val response = response(transport.request(path, token, null))
        // A missing code defaults to -1, which falls through to the generic API error.
        val code = response.optInt("code", -1)
        if (code != 0) throw when (code) {
            401 -> CloudError("AUTH", "网盘授权已失效，请重新授权")
            5113 -> CloudError("QUOTA", "123网盘流量已用完，请在网盘检查流量额度")
            5066 -> CloudError("QUOTA", "123网盘暂不允许下载此文件，请在网盘检查下载权限")
            else -> CloudError("API", "网盘请求失败（$code），请稍后重试")
        }
        return decode { response.getJSONObject("data") }
    }

    private fun response(response: PanResponse): JSONObject {
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        // Auth failures are checked before 429, so a 401 is reported as AUTH, not RATE. A 2xx body
        // that is not JSON reaches the final RESPONSE error.
        val unauthorized = response.status == 401 || json?.optString("error") in listOf("invalid_grant", "invalid_token")
        if (unauthorized) throw CloudError("AUTH", "网盘授权已失效，请重新授权")
        if (response.status == 429) throw CloudError("RATE", "网盘请求过于频繁，请稍后重试")
        if (response.status !in 200..299 || json?.has("error") == true) throw CloudError("API", "网盘请求失败，请稍后重试")
        return json ?: throw CloudError("RESPONSE", "网盘响应异常，请稍后重试")
    }

    /**
     * The regex alone would accept "99999999999999999999"; toLongOrNull rejects it because it
     * exceeds Long's range. A failure throws IllegalArgumentException, which decode converts.
     */
    private fun numeric(value: String) = require(value.matches(Regex("[0-9]+")) && value.toLongOrNull() != null)

    // Turns unexpected parsing failures into a response error; cancellation and cloud errors pass through
    private inline fun <T> decode(block: () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        // Rethrown untouched so coroutine cancellation is not reported as a bad response.
        throw error
    } catch (error: Exception) {
        if (error is CloudError) throw error
        throw CloudError("RESPONSE", "网盘响应异常，请稍后重试")
    }
}
