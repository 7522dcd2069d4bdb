/*
 * Exercises AccountRepository against StandInGateway's api with an in-memory session store, and
 * against one hand-written AccountApi that records every call. Each step checks both
 * accounts.state.value, which the UI reads, and the store, which holds the persisted session.
 * Failures are checked by the AccountError code or message that failure() pulls out of the thrown
 * exception.
 */
package com.tordelix.android.account

import com.tordelix.android.ui.account.AccountViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines and kotlin.random touch android.os.Build, which outside the sandbox
// comes from the plain android-all jar and fails for every later Robolectric test in the JVM.
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    /**
     * Runs the suspend block and returns what it threw, cast to AccountError. If nothing is
     * thrown, or another type is thrown, the cast itself throws and the test errors.
     */
    private fun failure(block: suspend () -> Unit): AccountError =
        runCatching { runBlocking { block() } }.exceptionOrNull() as AccountError

    @Test
    fun twoAccountsRegisterLogInChangePasswordAndLogOut() = runBlocking {
        // Both phones share one api, but each gets its own store and repository, so sessions never
        // mix.
        val api = StandInGateway.api()
        val ids = listOf(StandInGateway.phone(), StandInGateway.phone()).map { phone ->
            val store = MemorySessionStore()
            val accounts = AccountRepository(api, store)
            accounts.register(phone, "password-1")
            val account = accounts.state.value.account!!
            assertEquals(AccountConnection.CONNECTED, accounts.state.value.connection)
            // Masking keeps the first three and last four digits, so 13912345678 would show as
            // 139****5678.
            assertEquals(phone.take(3) + "****" + phone.takeLast(4), account.phoneMasked)
            // The change signs out; the new password signs in again, the old one no longer does.
            accounts.changePassword("password-1", "password-2")
            assertNull(accounts.state.value.account)
            assertEquals("密码已修改，请重新登录", accounts.state.value.message)
            assertEquals("INVALID_CREDENTIALS", failure { accounts.login(phone, "password-1") }.code)
            accounts.login(phone, "password-2")
            // Logging in again returns the same id, so the password change kept the account.
            assertEquals(account.id, accounts.state.value.account?.id)
            accounts.logout()
            assertNull(accounts.state.value.account)
            // logout clears both the state and the stored session.
            assertNull(store.session)
            account.id
        }
        // The two registrations produce distinct account ids.
        assertNotEquals(ids[0], ids[1])
    }

    @Test
    fun wrongPasswordAndInvalidPhoneAreRefusedWithTheirMessages() {
        val accounts = AccountRepository(StandInGateway.api(), MemorySessionStore())
        val phone = StandInGateway.phone()
        runBlocking { accounts.register(phone, "password-1") }
        // A wrong password is reported through the exception's message.
        assertEquals("手机号或密码错误", failure { accounts.login(phone, "password-x") }.message)
        val model = AccountViewModel(accounts)
        // The view model rejects a five-digit phone. The assert right after expects the message to
        // be set in form.value by the time login returns.
        model.login("12345", "password-1")
        assertEquals("请输入正确的中国大陆手机号", model.form.value.message)
        // An empty current password gets its own message, even though both new entries match.
        model.password("", "password-3", "password-3")
        assertEquals("请输入当前密码", model.form.value.message)
    }

    @Test
    fun sessionRotatesBeforeExpiryRetriesOnceAndThenSignsOut() = runBlocking {
        // Every account() call returns this fixed account, so only the tokens change between
        // steps.
        val account = Account("0b6f1e8e-8d0b-4d33-9a51-0a0c4f4f0c3e", "139****0000", true, 0)
        // Session n carries access token a<n> and refresh token r<n>, and its expiry is expiresIn
        // seconds from now, in epoch seconds.
        fun session(n: Int, expiresIn: Long) = AccountSession(account, "a$n", System.currentTimeMillis() / 1000 + expiresIn, "r$n", Long.MAX_VALUE)
        val calls = mutableListOf<String>()
        var rejected = emptySet<String>()
        val api = object : AccountApi {
            override val configured = true
            override val origin = ""
            var next = 0
            override suspend fun register(phone: String, password: String) = error("unused")
            override suspend fun login(phone: String, password: String) = error("unused")
            override suspend fun logout(refreshToken: String) = Unit
            // Each refresh issues the next numbered session, valid for an hour, and records the
            // refresh token it was given.
            override suspend fun refresh(refreshToken: String) = session(++next, 3600).also { calls += "refresh $refreshToken" }
            override suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) = Unit
            override suspend fun account(accessToken: String): Account {
                calls += "account $accessToken"
                // Any token placed in rejected fails with SESSION_EXPIRED, which lets the test
                // refuse chosen tokens between steps.
                if (accessToken in rejected) throw AccountError("SESSION_EXPIRED", "登录已过期，请重新登录")
                return account
            }
        }
        // Expiring within a minute: rotated before use.
        val store = MemorySessionStore().apply { session = session(0, 30) }
        val accounts = AccountRepository(api, store)
        // restore sees a0 expiring in 30s and rotates it first: refresh r0 yields a1, and account
        // a1 passes because nothing is rejected yet.
        accounts.restore()
        // A refused token is rotated and the call retried once.
        rejected = setOf("a1")
        accounts.refreshAccount()
        // refreshAccount calls account a1, which is refused, refreshes with r1 to get a2, and
        // retries once with account a2, which passes.
        assertEquals(listOf("refresh r0", "account a1", "account a1", "refresh r1", "account a2"), calls)
        assertEquals(AccountConnection.CONNECTED, accounts.state.value.connection)
        assertEquals("a2", store.session?.accessToken)
        // Refused again after its retry: signed out.
        rejected = setOf("a2", "a3")
        // a3, the token the next refresh would issue, is rejected as well, so the single retry
        // also fails and the repository signs out.
        assertEquals("SESSION_EXPIRED", failure { accounts.refreshAccount() }.code)
        assertNull(accounts.state.value.account)
        // Signing out also drops the stored session.
        assertNull(store.session)
    }
}
