package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountMembership
import com.tordelix.android.account.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PurchaseManager(
    private val accounts: AccountRepository,
    private val testAccess: PremiumTestAccess = PremiumTestAccess(),
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Monotonic time of the last successful membership refresh.
    @Volatile
    private var checkedAt: Long? = null
    private val current = MutableStateFlow<AccountMembership?>(null)
    /** The membership last received from the server in this process; cleared on invalidate. */
    val membership: StateFlow<AccountMembership?> = current

    /** Test access bypass, exposed for UI and access checks. */
    val testAccessEnabled: Boolean get() = testAccess.enabled
    val localFreeComicLimit: Int = 5

    fun hasPremiumAccess(): Boolean = testAccessEnabled || hasFreshMembership()

    suspend fun refresh(): AccountMembership {
        // Cleared first so a failed or mismatched refresh leaves no membership that could grant
        // access.
        invalidate()
        val result = accounts.refreshMembership()
        val account = accounts.state.value.account
        // The signed-in account may change while the request runs; a result for another account is
        // rejected.
        if (account?.id != result.accountId) {
            throw AccountError("SESSION_EXPIRED", "账号已变化，请重新登录")
        }
        current.value = result
        checkedAt = monotonicMillis()
        return result
    }

    fun invalidate() {
        checkedAt = null
        current.value = null
    }

    // Strict less-than: with the limit of 5, a count of 5 already needs access.
    fun canImportLocally(comicCount: Int): Boolean = comicCount < localFreeComicLimit || hasPremiumAccess()

    /**
     * True only if a membership for the current account was refreshed in this process less than a
     * minute ago and is active and not yet expired.
     */
    fun hasFreshMembership(): Boolean {
        val membership = current.value ?: return false
        val checked = checkedAt ?: return false
        // Elapsed seconds are added to serverTime: at 30_500 ms old with serverTime 1000,
        // expiresAt must exceed 1030.
        val age = monotonicMillis() - checked
        // A negative age or one of a minute or more counts as stale.
        return membership.accountId == accounts.state.value.account?.id &&
            membership.active && age in 0L until 60_000L &&
            (membership.isLifetime ||
                membership.expiresAt?.let { it > membership.serverTime + age / 1000 } == true)
    }

    suspend fun requireCoverAccess() {
        if (testAccessEnabled) return
        if (!hasFreshMembership()) {
            val value = refresh()
            if (!value.active) throw AccountError("MEMBERSHIP_REQUIRED", "更换封面功能需要会员权限。")
            return
        }
    }

    suspend fun requireExportAccess() {
        if (testAccessEnabled) return
        if (!hasFreshMembership()) {
            val value = refresh()
            if (!value.active) throw AccountError("MEMBERSHIP_REQUIRED", "导出漫画需要会员权限。")
            return
        }
    }

    /**
     * Local imports beyond the free limit require an active membership, checked against the server.
     */
    suspend fun requireLocalImportAccess(existingAndReservedCount: Int, adding: Int = 1) {
        // The Long sum avoids Int overflow; 4 stored plus 1 added makes 5 and stays free.
        if (testAccessEnabled || existingAndReservedCount.toLong() + adding <= localFreeComicLimit) return
        // This always asks the server, even when a fresh membership is cached.
        if (!refresh().active) {
            throw AccountError("MEMBERSHIP_REQUIRED", "免费书架最多导入 5 本漫画，开通会员可继续导入。")
        }
    }

    suspend fun requireCloudDownloadAccess() {
        if (testAccessEnabled) return
        accounts.requireCloudDownloadAccess()
    }
}
