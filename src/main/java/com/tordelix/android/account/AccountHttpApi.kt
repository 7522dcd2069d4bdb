/*
 * Implements AccountApi as JSON calls over HTTPS. Each public operation builds a body and passes
 * it through request, which sends GET or POST to the configured origin, caps and parses the reply
 * envelope, and maps failures to AccountError. session and parseAccount then check the returned
 * fields. The base URI is checked once, at construction; if it is rejected, every call throws
 * NOT_CONFIGURED. Each successful data object gets the envelope's serverTime copied in as
 * _serverTime, which membership uses to judge entitlement.
 */
package com.tordelix.android.account

import com.tordelix.android.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AccountHttpApi(
    baseUrl: String,
    allowLocalHttp: Boolean = BuildConfig.DEBUG,
) : AccountApi {
    /**
     * base is null for a blank or rejected URL, because runCatching turns URI syntax errors and
     * failed require checks into null instead of a constructor exception.
     */
    private val base: URI? = baseUrl.takeIf(String::isNotBlank)?.let { raw ->
        runCatching {
            val uri = URI(raw)
            require(uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.rawPath in listOf("", "/"))
            require(uri.scheme == "https" || (allowLocalHttp && uri.scheme == "http" && uri.host in listOf("127.0.0.1", "localhost")))
            uri
        }.getOrNull()
    }
    override val configured: Boolean get() = base != null
    override val origin: String get() = base?.let { "${it.scheme}://${it.rawAuthority}" }.orEmpty()
    /**
     * A 204 reply carries no data, so for these calls it becomes an INVALID_RESPONSE error.
     */
    override suspend fun register(phone: String, password: String): AccountSession = session(request("/v1/auth/register", JSONObject().put("phone", phone).put("password", password)) ?: invalidResponse())
    override suspend fun login(phone: String, password: String): AccountSession = session(request("/v1/auth/password/login", JSONObject().put("phone", phone).put("password", password)) ?: invalidResponse())
    override suspend fun refresh(refreshToken: String): AccountSession = session(request("/v1/auth/refresh", JSONObject().put("refreshToken", refreshToken)) ?: invalidResponse())
    override suspend fun account(accessToken: String): Account = parseAccount(request("/v1/account", token = accessToken) ?: invalidResponse())

    override suspend fun membership(accessToken: String): AccountMembership {
        val data = membershipRequest("/v1/membership", token = accessToken)
        val accountId = data.getString("accountId")
        val serverTime = data.getLong("_serverTime")
        val expiresAt = if (data.isNull("expiresAt")) null else data.getLong("expiresAt")
        val isLifetime = data.getBoolean("isLifetime")
        // Entitlement uses the server's clock. With serverTime 1000, an expiresAt of 1000 is
        // inactive and 1001 is active. Lifetime wins regardless, and a null expiresAt without
        // lifetime is inactive.
        val entitled = isLifetime || (expiresAt != null && expiresAt > serverTime)

        return AccountMembership(
            accountId = accountId,
            active = entitled,
            expiresAt = expiresAt,
            isLifetime = isLifetime,
            serverTime = serverTime,
        )
    }
    /**
     * Logout and changePassword accept either a 204 or a data reply and discard the result.
     */
    override suspend fun logout(refreshToken: String) { request("/v1/auth/logout", body = JSONObject().put("refreshToken", refreshToken)) }
    override suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) { request("/v1/account/password", JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword), accessToken) }

    /**
     * Works like request, but a 204 raises INVALID_RESPONSE, so callers always get a data object.
     */
    internal suspend fun membershipRequest(
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        idempotencyKey: String? = null,
    ): JSONObject = request(path, body, token, idempotencyKey) ?: throw AccountError("INVALID_RESPONSE", "会员服务响应异常")

    /**
     * Runs the blocking connection work on Dispatchers.IO. It returns null only for status 204.
     */
    private suspend fun request(path: String, body: JSONObject? = null, token: String? = null, idempotencyKey: String? = null): JSONObject? = withContext(Dispatchers.IO) {
        val origin = base ?: throw AccountError("NOT_CONFIGURED", "账号服务暂未开放，请稍后再试")
        val connection = (origin.resolve(path).toURL().openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so a 3xx lands in the non-2xx branch and fails, and the
            // Authorization header never goes to a redirect target.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            idempotencyKey?.let { connection.setRequestProperty("Idempotency-Key", it) }
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends the exact UTF-8 byte count as the length.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // Reads at most one byte past the 64 KiB limit so oversized bodies can be detected.
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (out.size() <= 64 * 1024) {
                    // Each read asks only for the room left up to 65,537 bytes. Once 65,536 bytes
                    // are held, the next read asks for 1 byte, so an oversized body stops at
                    // 65,537 and the check below rejects it.
                    val read = stream.read(buffer, 0, minOf(buffer.size, 64 * 1024 + 1 - out.size()))
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            } ?: ByteArray(0)
            if (bytes.size > 64 * 1024) throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请稍后重试")
            // An empty or unparseable body becomes a null envelope. On an error status this falls
            // through to the generic message.
            val envelope = if (bytes.isEmpty()) null else runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
            if (status !in 200..299) {
                val error = envelope?.optJSONObject("error")
                // With no error object or no code, this gives "", which selects the default
                // message and the SERVICE_UNAVAILABLE code below.
                val code = error?.optString("code").orEmpty()
                val message = when (code) {
                    "INVALID_ARGUMENT" -> "输入格式有误，请检查手机号和密码"
                    "CATALOG_UNAVAILABLE" -> "商品价格暂不可用，请稍后重试"
                    "CATALOG_CHANGED" -> "商品信息已更新，请刷新后重试"
                    "ORDER_BUSY" -> "订单正在确认，请稍后查询"
                    "ORDER_CONFLICT" -> "已有待确认订单，请先查询或关闭原订单"
                    "PAYMENT_UNAVAILABLE" -> "支付宝支付暂未开放，请稍后再试"
                    "PAYMENT_PENDING" -> "支付结果待确认，请查询原订单，勿重复付款"
                    "ALREADY_LIFETIME" -> "当前账号已是终身会员，无需重复购买"
                    "ALREADY_MEMBER" -> "当前账号已是会员，不能再次购买、兑换或升级"
                    "CODE_USED" -> "该兑换码已被使用，请联系作者核对"
                    "CODE_REVOKED" -> "该兑换码的会员权益已撤销，请联系客服"
                    "CODE_UNAVAILABLE" -> "兑换码无效或已作废，请核对后重试"
                    "ORDER_NOT_FOUND" -> "订单不存在，请联系客服"
                    "RATE_LIMITED" -> "操作过于频繁，请稍后重试"
                    "ACCOUNT_UNAVAILABLE" -> "无法创建账号，请尝试登录或联系客服"
                    "INVALID_CREDENTIALS" -> "手机号或密码错误"
                    "PASSWORD_UNCHANGED" -> "新密码不能与原密码相同"
                    "SESSION_EXPIRED" -> "登录已过期，请重新登录"
                    else -> "账号服务暂不可用，请稍后重试"
                }
                // Retry-After is kept only when it is an integer number of seconds; an HTTP-date
                // form gives null.
                throw AccountError(code.ifBlank { "SERVICE_UNAVAILABLE" }, message, connection.getHeaderField("Retry-After")?.toIntOrNull())
            }
            // On a 2xx other than 204, data must be an object and serverTime must be present.
            // getLong throws otherwise, and the generic catch maps that to INVALID_RESPONSE.
            if (status == 204) null else envelope?.optJSONObject("data")?.also { it.put("_serverTime", envelope.getLong("serverTime")) }
                ?: throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请稍后重试")
        } catch (error: AccountError) {
            // AccountErrors are rethrown first so the broader catches below don't replace their
            // codes.
            throw error
        } catch (_: IOException) {
            // Connect and read timeouts are IOExceptions too, so they report NETWORK.
            throw AccountError("NETWORK", "连接失败，请检查网络后重试")
        } catch (_: Exception) {
            throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请稍后重试")
        } finally {
            // The connection is released on every path, including thrown errors.
            connection.disconnect()
        }
    }

    // A 204 where a body is required is an invalid answer, as in membershipRequest.
    private fun invalidResponse(): Nothing = throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请稍后重试")

    private fun session(data: JSONObject): AccountSession {
        try {
            val access = data.getString("accessToken")
            val refresh = data.getString("refreshToken")
            // Both tokens must be exactly 43 characters from A–Z, a–z, 0–9, "_" and "-". A
            // mismatch or any missing field becomes INVALID_RESPONSE.
            require(access.matches(Regex("[A-Za-z0-9_-]{43}")) && refresh.matches(Regex("[A-Za-z0-9_-]{43}")))
            return AccountSession(parseAccount(data.getJSONObject("account")), access, data.getLong("accessExpiresAt"), refresh, data.getLong("refreshExpiresAt"))
        } catch (_: Exception) { throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请稍后重试") }
    }
    private fun parseAccount(value: JSONObject): Account {
        try {
            // Parsing into a UUID and back rejects ids that aren't UUIDs and normalizes the rest
            // to lowercase canonical form.
            val id = UUID.fromString(value.getString("id")).toString()
            val phone = value.getString("phoneMasked")
            // The masked phone must be 11 characters, for example "138****1234": a 1, a digit from
            // 3 to 9, one digit, four asterisks and four digits.
            require(phone.matches(Regex("1[3-9][0-9]\\*{4}[0-9]{4}")))
            return Account(id, phone, value.getBoolean("phoneVerified"), value.getLong("createdAt"))
        } catch (_: Exception) { throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请稍后重试") }
    }
}
