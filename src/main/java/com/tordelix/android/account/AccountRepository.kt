/*
 * Keeps one signed-in account session in memory, mirrors it to a session store and publishes its
 * status through a StateFlow. The public operations run on the IO dispatcher and serialize on one
 * Mutex, so session reads, token rotation and store writes do not interleave. restore loads and
 * verifies the stored session once, and refreshMembership and withSession call it before their own
 * work. authenticated hands API calls a current access token, persist and clear keep the field,
 * the store and the published state in step, and auth reports the timing and outcome of sign-in
 * actions to telemetry.
 */
package com.tordelix.android.account

import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.EventTracker
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AccountRepository(internal val api: AccountApi, private val store: AccountSessionStore, private val telemetry: EventTracker = EventTracker.None) {
    /**
     * The initialized flag is set before reading, so restore runs its body at most once, even when
     * the read fails.
     */
    private val lock = Mutex(); internal var session: AccountSession? = null; internal val mutable = MutableStateFlow(AccountState()); val state: StateFlow<AccountState> = mutable; val configured get() = api.configured; internal var initialized = false
    suspend fun restore() = withContext(Dispatchers.IO) { lock.withLock {
        if (initialized) return@withLock; initialized = true
        // A failed read clears the stored session and publishes a guest state that carries the
        // error message.
        session = try { store.read() } catch (e: AccountError) { clear(e.message); return@withLock }
        if (session == null) return@withLock
        // The restored account is shown as CHECKING until verifyAccount confirms it with the
        // server.
        mutable.value = AccountState(session!!.account, AccountConnection.CHECKING)
        // Cancellation passes through, while account errors are turned into state by failed, so
        // restore itself does not throw them.
        try { auth("restore") { verifyAccount() } } catch (e: CancellationException) { throw e } catch (e: AccountError) { failed(e) }
    } }
    suspend fun login(phone: String, password: String) = withContext(Dispatchers.IO) { lock.withLock { auth("login") { loginBlock(phone, password); verifyAccount() } } }
    suspend fun register(phone: String, password: String) = withContext(Dispatchers.IO) { lock.withLock { auth("register") { registerBlock(phone, password); verifyAccount() } } }
    /**
     * Unlike restore, this updates the state through failed and then rethrows, so the caller sees
     * the error.
     */
    suspend fun refreshAccount() = withContext(Dispatchers.IO) { lock.withLock { try { verifyAccount() } catch (e: AccountError) { failed(e); throw e } } }
    /**
     * A failed server logout is swallowed by runCatching, and the local clear still runs.
     */
    suspend fun logout() = withContext(Dispatchers.IO) { lock.withLock { auth("logout") { session?.let { runCatching { api.logout(it.refreshToken) } }; clear() } } }
    suspend fun changePassword(currentPassword: String, newPassword: String) = withContext(Dispatchers.IO) { lock.withLock { auth("change_password") { changePasswordBlock(currentPassword, newPassword) } } }
    suspend fun refreshMembership(): AccountMembership = withContext(Dispatchers.IO) {
        // restore is called before taking the lock because Mutex is not reentrant, and restore
        // locks it itself.
        restore(); lock.withLock { try {
            if (session == null) throw AccountError("SESSION_EXPIRED", "请先登录 MMReader 账号")
            val membership = authenticated(api::membership)
            // A membership for any account other than the session's is rejected.
            if (membership.accountId != session!!.account.id) throw AccountError("INVALID_RESPONSE", "会员信息异常，请重新登录")
            membership
        } catch (e: AccountError) { if (e.code == "SESSION_EXPIRED") clear(e.message); throw e } }
    }

    internal suspend fun <T> withSession(owner: String, block: suspend (String) -> T): T = withContext(Dispatchers.IO) { restore(); lock.withLock { try {
        // A null session also fails this check, because its id reads as null.
        if (session?.account?.id != owner) throw AccountError("ACCOUNT_CHANGED", "账号已变化，请重新操作")
        authenticated(block)
    } catch (e: AccountError) { if (e.code == "SESSION_EXPIRED") clear(e.message); throw e } } }

    suspend fun requireCloudDownloadAccess() {
        val membership = refreshMembership()
        if (membership.active) return
        throw AccountError("MEMBERSHIP_REQUIRED", "从网盘下载漫画需要会员权限，绑定和浏览网盘可免费使用。")
    }

    internal suspend fun verifyAccount() { val account = authenticated(api::account); persist(session!!.withAccount(account)); mutable.value = AccountState(account, AccountConnection.CONNECTED) }
    // Rotates the tokens when the access token expires within a minute; a rejected token is rotated and retried once.
    internal suspend fun <T> authenticated(block: suspend (String) -> T): T {
        var current = session ?: throw AccountError("SESSION_EXPIRED", "请先登录")
        var rotated = false
        // Tokens are compared in seconds, so an access token that expires 30 seconds from now
        // satisfies 30 <= 60 and is rotated before the call.
        if (current.accessExpiresAt <= System.currentTimeMillis() / 1000 + 60) { current = rotate(current); rotated = true }
        // If rotation already happened above, a second SESSION_EXPIRED is rethrown unchanged.
        return try { block(current.accessToken) } catch (e: AccountError) { if (e.code != "SESSION_EXPIRED" || rotated) throw e; block(rotate(current).accessToken) }
    }
    /**
     * A refresh that returns another account id signs out, and a valid session is persisted before
     * it is used.
     */
    private suspend fun rotate(current: AccountSession): AccountSession { val next = api.refresh(current.refreshToken); if (next.account.id != current.account.id) { clear(); throw AccountError("INVALID_RESPONSE", "账号服务响应异常，请重新登录") }; persist(next); return next }
    // A session that cannot be stored is dropped locally and revoked on the server on a best-effort basis.
    internal suspend fun persist(value: AccountSession) { try { store.write(value); session = value } catch (e: AccountError) { clear(e.message); try { api.logout(value.refreshToken) } catch (_: Exception) {}; throw e } }
    /**
     * Expired-session and storage errors sign out; other errors keep the account shown as OFFLINE,
     * or GUEST when there is no session.
     */
    private fun failed(error: AccountError) { if (error.code in setOf("SESSION_EXPIRED", "STORAGE")) clear(error.message) else mutable.value = AccountState(session?.account, if (session == null) AccountConnection.GUEST else AccountConnection.OFFLINE, error.message) }
    internal fun clear(message: String? = null) { store.clear(); session = null; mutable.value = AccountState(message = message) }
    /**
     * restore tracks no submit event but still records a result, and a successful login or
     * register also emits LOGIN or SIGN_UP.
     */
    private suspend fun<T> auth(action: String, block: suspend () -> T): T { val started = System.nanoTime(); if (action != "restore") telemetry.track(Event.AUTH_SUBMIT, "action" to action); return try { block().also { telemetry.result(Event.AUTH_RESULT, null, "action" to action, "duration_ms" to elapsedMs(started)) }.also { if (action == "login" || action == "register") telemetry.track(if (action == "login") Event.LOGIN else Event.SIGN_UP, "method" to "password") } } catch (e: CancellationException) { throw e } catch (e: Exception) { telemetry.result(Event.AUTH_RESULT, e, "action" to action, "duration_ms" to elapsedMs(started)); telemetry.failure("auth", e); throw e } }
}
