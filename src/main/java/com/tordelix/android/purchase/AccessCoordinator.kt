/*
 * Runs actions that may need a membership and, when one fails with a session or membership error,
 * publishes an AccessWall on the wall StateFlow and keeps the action for a later retry. The UI
 * reads each wall's id and passes it back to every callback, and each state change happens under
 * guard and first checks that id, so callbacks for a dismissed or replaced wall do nothing.
 * Refreshing asks PurchaseManager for the current status. If the membership is active and an
 * action is waiting, the action is replayed and the wall is closed. Otherwise the wall returns to
 * the paywall with a status message.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountRepository
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.EventTracker
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AccessCoordinator(
    private val accounts: AccountRepository,
    private val purchase: PurchaseManager,
    private val scope: CoroutineScope,
    private val telemetry: EventTracker = EventTracker.None,
) {

    /**
     * Holds the wall on screen, or null when none is shown; every write happens while holding
     * guard.
     */
    private val mutable = MutableStateFlow<AccessWall?>(null)
    val wall: StateFlow<AccessWall?> = mutable.asStateFlow()

    private val guard = Any()
    /**
     * run uses tryLock, so a second run started while one is in progress is dropped rather than
     * queued.
     */
    private val performing = Mutex()
    private var pending: Pending? = null
    /**
     * Incremented under guard for each new wall, so ids only grow and a stale id never matches the
     * current wall.
     */
    private var sequence = 0L

    /**
     * Runs [action]; on a session or membership error the paywall is shown and the action
     * is kept so it can be retried once membership is confirmed.
     */
    suspend fun run(reason: AccessReason, action: suspend () -> Unit) {
        // While any wall is open, new actions are silently skipped.
        if (mutable.value != null) return
        if (!performing.tryLock()) return
        // The account is read before the action runs, so the kept action records the session it
        // was tried under; the fallback below covers a sign-in that happened during the action.
        var sessionId = accounts.state.value.account?.id
        try {
            action()
        } catch (error: AccountError) {
            // Other errors propagate to the caller; the finally block still releases the mutex.
            if (error.code !in GATE_CODES) throw error
            synchronized(guard) {
                // Another wall may have opened while the action ran, for example from the sidebar;
                // that wall wins and this action is discarded.
                if (mutable.value != null) return
                if (sessionId == null) sessionId = accounts.state.value.account?.id
                pending = Pending(action, sessionId)
                sequence += 1
                mutable.value = AccessWall(
                    id = sequence,
                    screen = AccessScreen.PAYWALL,
                    reason = reason,
                )
                telemetry.track(Event.PAYWALL, "reason" to reason.name.lowercase())
            }
        } finally {
            performing.unlock()
        }
    }

    /** Opens the paywall from the sidebar and refreshes the membership state in the background. */
    fun showMembership() {
        // The new wall's id is captured, so the background job only touches the wall it opened.
        val id = synchronized(guard) {
            if (mutable.value != null) return
            // A wall opened from the sidebar has no action to retry.
            pending = null
            sequence += 1
            mutable.value = AccessWall(
                id = sequence,
                screen = AccessScreen.PAYWALL,
                reason = AccessReason.SIDEBAR,
                busy = true,
            )
            sequence
        }
        telemetry.track(Event.PAYWALL, "reason" to "sidebar")
        scope.launch {
            accounts.restore()
            // The wall is already busy, so refresh is told alreadyBusy; without that flag its busy
            // check would return at once.
            if (accounts.state.value.account != null) {
                refresh(id, restoring = false, alreadyBusy = true)
            } else {
                update(id) { it.copy(busy = false) }
            }
        }
    }

    /**
     * Closing the wall also drops any kept action, so it can no longer be replayed.
     */
    fun dismiss(id: Long) {
        synchronized(guard) {
            val wall = mutable.value ?: return
            if (wall.id != id) return
            pending = null
            mutable.value = null
        }
    }

    fun closeLogin(id: Long) {
        synchronized(guard) {
            val wall = mutable.value ?: return
            if (wall.id != id) return
            mutable.value = wall.copy(
                screen = AccessScreen.PAYWALL, busy = false, message = null,
                page = MembershipPage.OVERVIEW,
            )
        }
    }

    fun login(id: Long) {
        synchronized(guard) {
            val wall = mutable.value ?: return
            // Sign-in is only offered from an idle paywall while signed out.
            if (wall.id != id || wall.screen != AccessScreen.PAYWALL || wall.busy) return
            if (accounts.state.value.account != null) return
            mutable.value = wall.copy(
                screen = AccessScreen.LOGIN, message = null,
                page = MembershipPage.OVERVIEW,
            )
            telemetry.track(Event.MEMBERSHIP_ACTION, "action" to "login")
        }
    }

    fun openRedemption(id: Long) = openPage(id, MembershipPage.REDEEM)

    fun openPurchase(id: Long) = openPage(id, MembershipPage.PURCHASE)

    fun selectProduct(id: Long, productId: String) = update(id) {
        // Only the "lifetime" product is accepted; any other id, a busy wall, or a fresh
        // membership returns the wall unchanged.
        if (productId != "lifetime" || it.busy || purchase.hasFreshMembership()) return@update it
        it.copy(productId = productId)
    }

    private fun openPage(id: Long, target: MembershipPage) {
        synchronized(guard) {
            val wall = mutable.value ?: return
            if (wall.id != id || wall.screen != AccessScreen.PAYWALL || wall.busy) return
            if (purchase.hasFreshMembership()) return
            telemetry.track(
                Event.MEMBERSHIP_ACTION,
                "action" to if (target == MembershipPage.REDEEM) "redeem" else "buy",
            )
            // When signed out, the login screen is shown with the target page already set, so that
            // page shows after sign-in.
            mutable.value = wall.copy(
                screen = if (accounts.state.value.account == null) {
                    AccessScreen.LOGIN
                } else {
                    AccessScreen.PAYWALL
                },
                message = null,
                page = target,
            )
        }
    }

    fun overview(id: Long) = update(id) {
        it.copy(message = null, page = MembershipPage.OVERVIEW)
    }

    fun showAccount(id: Long) = update(id) {
        if (it.busy || it.screen != AccessScreen.PAYWALL ||
            accounts.state.value.account == null
        ) return@update it
        telemetry.track(Event.MEMBERSHIP_ACTION, "action" to "account")
        it.copy(
            screen = AccessScreen.ACCOUNT,
            message = null,
            page = MembershipPage.OVERVIEW,
        )
    }

    fun closeAccount(id: Long) {
        update(id) {
            it.copy(screen = AccessScreen.PAYWALL, page = MembershipPage.OVERVIEW)
        }
        // The refresh only runs while signed in, and it does nothing if the wall has changed by
        // then.
        if (accounts.state.value.account != null) {
            scope.launch { refresh(id, restoring = false) }
        }
    }

    fun logout(id: Long) {
        synchronized(guard) {
            val wall = mutable.value ?: return
            if (wall.id != id || wall.screen != AccessScreen.PAYWALL ||
                wall.busy || accounts.state.value.account == null
            ) return
            // The kept action is dropped before signing out, so it cannot run under a later
            // account.
            pending = null
            mutable.value = wall.copy(
                busy = true,
                message = null,
                page = MembershipPage.OVERVIEW,
            )
            telemetry.track(Event.MEMBERSHIP_ACTION, "action" to "logout")
        }
        scope.launch {
            try {
                accounts.logout()
                update(id) {
                    it.copy(
                        screen = AccessScreen.PAYWALL,
                        busy = false,
                        message = null,
                        page = MembershipPage.OVERVIEW,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                update(id) {
                    it.copy(busy = false, message = error.message ?: "退出失败，请稍后重试")
                }
            }
        }
    }

    fun redemptionConfirmed(id: Long) {
        val refresh = synchronized(guard) {
            val wall = mutable.value ?: return
            if (wall.id != id) return
            // A refresh is only worth doing when an action is waiting to be retried.
            pending != null
        }
        if (refresh) restore(id, userInitiated = false)
    }

    fun signedIn(id: Long) {
        scope.launch { refresh(id, restoring = true, source = "login") }
    }

    fun restore(id: Long, userInitiated: Boolean = true) {
        if (userInitiated) {
            if (mutable.value?.id == id) {
                telemetry.track(Event.MEMBERSHIP_ACTION, "action" to "restore")
            }
        }
        // login itself does nothing unless the paywall is idle and no account is signed in.
        if (accounts.state.value.account == null) login(id)
        else scope.launch { refresh(id, restoring = true) }
    }

    private suspend fun refresh(
        id: Long,
        restoring: Boolean,
        alreadyBusy: Boolean = false,
        source: String = if (restoring) "restore" else "open_pro",
    ) {
        // Marks the wall busy and takes a snapshot of the kept action. It returns if the wall is
        // gone or replaced, or is already busy and the caller did not set it busy.
        val continuation = synchronized(guard) {
            val wall = mutable.value ?: return
            if (wall.id != id || (!alreadyBusy && wall.busy)) return
            mutable.value = wall.copy(busy = true, message = null)
            pending
        }
        val started = System.nanoTime()
        try {
            val status = purchase.refresh()
            telemetry.result(
                Event.MEMBERSHIP_REFRESH, null,
                "source" to source,
                "active" to status.active,
                "duration_ms" to elapsedMs(started),
            )
            // If the action was tried under one account, say "a", and the refresh reports "b", it
            // is not replayed. The kept action is dropped, and the error thrown here reaches the
            // catch below, which shows its message.
            if (
                continuation?.sessionId != null &&
                continuation.sessionId != status.accountId
            ) {
                synchronized(guard) {
                    if (mutable.value?.id == id) pending = null
                }
                throw AccountError(
                    "ACCOUNT_CHANGED",
                    "当前账号已变化，请关闭页面后重新操作。",
                )
            }
            // The wall is checked again after the suspending call. The kept action is tied to the
            // refreshed account, and a replay happens only if the membership is active and an
            // action exists.
            val shouldContinue = synchronized(guard) {
                val wall = mutable.value ?: return
                if (wall.id != id) return
                if (continuation != null) pending = continuation.copy(sessionId = status.accountId)
                status.active && continuation != null
            }
            // Messages are only shown for restores. When the membership is inactive, the current
            // page is kept, so the user stays on purchase or redeem.
            if (!shouldContinue) {
                update(id) {
                    it.copy(
                        screen = AccessScreen.PAYWALL,
                        busy = false,
                        message = if (restoring) {
                            if (status.active) "会员已恢复，可在本机使用。"
                            else "当前账号暂无有效会员。"
                        } else {
                            null
                        },
                        page = if (status.active) MembershipPage.OVERVIEW else it.page,
                    )
                }
                return
            }
            // The kept action is cleared before the replay, so a second refresh cannot run it
            // again.
            synchronized(guard) {
                if (mutable.value?.id != id) return
                pending = null
            }
            // Non-null because shouldContinue needs a continuation. If the action throws, the
            // catch below shows the error, and the wall stays open with nothing left to retry.
            continuation!!.action()
            dismiss(id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            telemetry.result(
                Event.MEMBERSHIP_REFRESH, error,
                "source" to source, "duration_ms" to elapsedMs(started),
            )
            telemetry.failure("membership", error)
            update(id) {
                it.copy(
                    screen = AccessScreen.PAYWALL,
                    busy = false,
                    message = error.message ?: "操作失败，请重试",
                    page = if (error is AccountError && error.code == "SESSION_EXPIRED") {
                        MembershipPage.OVERVIEW
                    } else {
                        it.page
                    },
                )
            }
        }
    }

    /**
     * Returns Unit when the transform was applied, or null when there is no wall or the id
     * differs. The transform runs while holding guard.
     */
    private fun update(id: Long, transform: (AccessWall) -> AccessWall): Unit? {
        synchronized(guard) {
            val wall = mutable.value ?: return null
            if (wall.id != id) return null
            mutable.value = transform(wall)
            return Unit
        }
    }

    /**
     * Pairs the action with the account id it was tried under, or null if no account was known.
     */
    private data class Pending(val action: suspend () -> Unit, val sessionId: String?)

    companion object {
        /**
         * Only these two codes open the paywall from run; every other AccountError is rethrown.
         */
        private val GATE_CODES = setOf("SESSION_EXPIRED", "MEMBERSHIP_REQUIRED")
    }
}
