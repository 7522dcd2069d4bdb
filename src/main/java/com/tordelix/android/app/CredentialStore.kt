/*
 * Persists credentials as JSON strings in one private SharedPreferences file: the session under
 * account, each drive token under drive:<id>, and each network service under network:<id>. Writes
 * use commit, so they finish before returning, and the session and token writes throw a STORAGE
 * error when commit reports failure. An unreadable entry surfaces as an AccountError or CloudError
 * with a user-facing message instead of a JSONException. Removing a drive also removes a network
 * service with the same id, and the services view removes through that same method.
 */
package com.tordelix.android.app

import android.content.Context
import com.tordelix.android.account.Account
import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountSession
import com.tordelix.android.account.AccountSessionStore
import com.tordelix.android.clouddrivemanager.CloudError
import com.tordelix.android.clouddrivemanager.CloudToken
import com.tordelix.android.clouddrivemanager.CloudTokenStore
import com.tordelix.android.clouddrivemanager.NetworkService
import com.tordelix.android.clouddrivemanager.NetworkServiceStore
import org.json.JSONException
import org.json.JSONObject

/**
 * The account session, the drive tokens and the network services, kept in the app's private
 * preferences; each entry's key says whose it is. The network services are reached through
 * [services]: their read(id) clashes with the tokens' read(driveId) on the JVM.
 */
class CredentialStore(context: Context) : AccountSessionStore, CloudTokenStore {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    /** Every stored identity: `account`, `drive:<id>` and `network:<id>`. */
    fun listIdentities(): List<String> = prefs.all.keys.sorted()

    /**
     * Returns null only when no session is stored. An entry that is not valid JSON, or that lacks
     * a field, fails with a STORAGE AccountError.
     */
    override fun read(): AccountSession? {
        val raw = prefs.getString(ACCOUNT, null) ?: return null
        return try {
            val value = JSONObject(raw)
            val account = value.getJSONObject("account")
            AccountSession(
                Account(account.getString("id"), account.getString("phoneMasked"), account.getBoolean("phoneVerified"), account.getLong("createdAt")),
                value.getString("accessToken"),
                value.getLong("accessExpiresAt"),
                value.getString("refreshToken"),
                value.getLong("refreshExpiresAt"),
            )
        } catch (e: JSONException) {
            throw AccountError("STORAGE", "登录状态读取失败，请重新登录")
        }
    }

    /**
     * Writes the nested account object and both tokens with their expiries under the same field
     * names read() expects.
     */
    override fun write(session: AccountSession) {
        val account = session.account
        val value = JSONObject()
            .put("account", JSONObject().put("id", account.id).put("phoneMasked", account.phoneMasked)
                .put("phoneVerified", account.phoneVerified).put("createdAt", account.createdAt))
            .put("accessToken", session.accessToken).put("accessExpiresAt", session.accessExpiresAt)
            .put("refreshToken", session.refreshToken).put("refreshExpiresAt", session.refreshExpiresAt)
        if (!prefs.edit().putString(ACCOUNT, value.toString()).commit()) throw AccountError("STORAGE", "登录状态保存失败，请重试")
    }

    /**
     * Removes only the session key; drive and network entries stay.
     */
    override fun clear() { prefs.edit().remove(ACCOUNT).commit() }

    /**
     * No entry gives null, meaning the drive has no token. A present but malformed entry is
     * reported as an AUTH CloudError.
     */
    override fun read(driveId: String): CloudToken? {
        val raw = prefs.getString("drive:$driveId", null) ?: return null
        return try {
            val value = JSONObject(raw)
            // refresh and expiresAt are optional. isNull is true both for a JSON null and for a
            // missing key, and either case maps back to null.
            CloudToken(
                value.getString("access"),
                if (value.isNull("refresh")) null else value.getString("refresh"),
                if (value.isNull("expiresAt")) null else value.getLong("expiresAt"),
            )
        } catch (e: JSONException) {
            throw CloudError("AUTH", "网盘授权已失效，请重新授权")
        }
    }

    /**
     * An absent refresh or expiry is stored as JSONObject.NULL, which read() turns back into null.
     * For example, a token without a refresh is stored with "refresh":null.
     */
    override fun write(driveId: String, token: CloudToken) {
        val value = JSONObject().put("access", token.access)
            .put("refresh", token.refresh ?: JSONObject.NULL).put("expiresAt", token.expiresAt ?: JSONObject.NULL)
        if (!prefs.edit().putString("drive:$driveId", value.toString()).commit()) throw CloudError("STORAGE", "网盘授权保存失败，请重试")
    }

    /**
     * Clears drive:<id> and network:<id> in one edit, so unbinding a network drive also drops its
     * service settings.
     */
    override fun remove(driveId: String) { prefs.edit().remove("drive:$driveId").remove("network:$driveId").commit() }

    val services: NetworkServiceStore = object : NetworkServiceStore {
        // Unlike a drive token, a missing service is an error rather than null: the same CONFIG
        // error as a malformed entry.
        override fun read(id: String): NetworkService {
            val raw = prefs.getString("network:$id", null) ?: throw CloudError("CONFIG", "服务配置不可用，请编辑服务重新连接")
            return try {
                val value = JSONObject(raw)
                NetworkService(
                    type = value.getInt("type"),
                    host = value.getString("host"),
                    port = value.getInt("port"),
                    path = value.getString("path"),
                    username = value.getString("username"),
                    password = value.getString("password"),
                    certificatePin = if (value.isNull("certificatePin")) null else value.getString("certificatePin"),
                )
            } catch (e: JSONException) {
                throw CloudError("CONFIG", "服务配置不可用，请编辑服务重新连接")
            }
        }

        // Stores every field, writing a missing certificate pin as JSON null so read() restores it
        // as null.
        override fun write(id: String, service: NetworkService) {
            val value = JSONObject().put("type", service.type).put("host", service.host).put("port", service.port)
                .put("path", service.path).put("username", service.username).put("password", service.password)
                .put("certificatePin", service.certificatePin ?: JSONObject.NULL)
            prefs.edit().putString("network:$id", value.toString()).commit()
        }

        // Delegates to the outer remove, so it also deletes any drive token kept under the same
        // id.
        override fun remove(id: String) = this@CredentialStore.remove(id)
    }

    private companion object {
        const val ACCOUNT = "account"
    }
}
