/*
 * Redeems membership codes for the signed-in account and publishes progress and outcome as a
 * RedemptionState flow. A redemption checks the session, existing membership and code format,
 * calls the redemption API, then refreshes membership through PurchaseManager. Both load and
 * redeem run inside work, which holds a mutex, sets the busy flags, and turns failures into
 * telemetry and a user message. A collector started at construction resets the owner, message and
 * success count, and invalidates purchase data, whenever the signed-in account id changes.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountRepository
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.EventTracker
import com.tordelix.android.telemetry.Failures
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Refreshes the backend's membership facts only after a redemption has completed. */
class RedemptionCoordinator(
    private val accounts: AccountRepository,
    private val purchase: PurchaseManager,
    private val api: RedemptionApi,
    private val scope: CoroutineScope,
    private val onConfirmed: () -> Unit = {},
    private val telemetry: EventTracker = EventTracker.None,
) {
    // Taken only with tryLock in work, so a second load or redeem started while one runs is
    // dropped rather than queued.
    private val lock = Mutex()
    private val mutable = MutableStateFlow(RedemptionState())
    val state: StateFlow<RedemptionState> = mutable.asStateFlow()

    init {
        scope.launch {
            // distinctUntilChanged lets only a real change of account id through, including a
            // sign-in or sign-out, where the id becomes or stops being null.
            accounts.state.map { it.account?.id }.distinctUntilChanged().collect { owner ->
                purchase.invalidate()
                mutable.update {
                    it.copy(
                        owner = owner,
                        message = null,
                        successCount = 0L
                    ) 
                } 
            }
        }
    }

    fun clearMessage() {
        // While work runs the message belongs to it, since it clears the message on entry and may
        // set it on failure.
        if (!mutable.value.busy) mutable.update { it.copy(message = null) }
    }

    fun load(): Job = scope.launch {
        work {
            mutable.update { it.copy(catalog = api.catalog()) }
            telemetry.result(Event.CATALOG)
        }
    }

    // Not wrapped in work, so it takes no lock and can run alongside a redemption.
    fun onForeground(): Job = scope.launch { accounts.restore() }

    fun redeem(input: String): Job = scope.launch {
        work(redeeming = true) {
            // The owner is captured before any network call and compared again after each await,
            // so a sign-out or account switch mid-flow can be detected.
            val owner = accounts.state.value.account?.id
                ?: throw AccountError(
                    code = "SESSION_EXPIRED",
                    message = "请先登录再兑换会员"
                )
            // Checked before the code format, so a member sees ALREADY_MEMBER even for malformed
            // input.
            if (purchase.hasFreshMembership()) {
                throw AccountError(
                    code = "ALREADY_MEMBER",
                    message = "当前账号已是会员，不能再次兑换或升级，兑换码未消耗。"
                )
            }

            // For example, four groups of eight characters joined by hyphens shrink from 35
            // characters to 32.
            val code = input.uppercase().replace(Regex("[\\s-]"), "")
            if (!Regex("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{32}").matches(code)) {
                throw AccountError(
                    code = "CODE_UNAVAILABLE",
                    message = "请输入完整兑换码，可粘贴包含横线的兑换码"
                )
            }

            // Set once the backend accepted the code; later failures only affect the refresh.
            var accepted = false
            try {
                val result = api.redeem(owner = owner, code = code)
                // Thrown before accepted is set, so the catch below rethrows it and work shows its
                // message.
                if (result.membership.accountId != owner) {
                    throw AccountError("INVALID_RESPONSE", "兑换响应异常，请刷新会员状态")
                }
                // The account changed during the call, so the result is reported as cancelled and
                // no state is written for the old owner.
                if (accounts.state.value.account?.id != owner) {
                    telemetry.track(
                        Event.REDEEM_RESULT,
                        "result" to "cancelled"
                    )
                    return@work
                }
                // From here on, an AccountError is handled locally as "accepted but not refreshed"
                // instead of as a failed redemption.
                accepted = true
                val freshMembership = purchase.refresh()
                if (accounts.state.value.account?.id != owner) {
                    telemetry.track(
                        Event.REDEEM_RESULT,
                        "result" to "cancelled"
                    )
                    return@work
                }
                // An inactive membership after a replayed code means the earlier redemption has
                // expired. Otherwise the backend accepted the code, but the membership is not
                // active yet.
                if (!freshMembership.active) {
                    telemetry.track(
                        Event.REDEEM_RESULT, 
                        "result" to if (result.alreadyRedeemed) "expired" else "accepted_pending", 
                        "product_id" to result.productId 
                    )

                    mutable.update {
                        it.copy(
                            owner = owner,
                            message = if (result.alreadyRedeemed) {
                                "该兑换码已兑换到当前账号，会员已到期，请使用新的兑换码续期。"
                            } else {
                                "兑换已记录，请刷新会员状态或联系作者核对。"
                            } 
                        ) 
                    } 
                    return@work

                }
                // This is the only place successCount grows, and it is reset to 0 whenever the
                // owner changes.
                mutable.update {
                    it.copy(
                        owner = owner,
                        successCount = it.successCount + 1,
                        message = if (result.alreadyRedeemed) {
                            "该兑换码已兑换到当前账号，会员已恢复。"
                        } else {
                            "兑换成功，会员已开通。"
                        }
                    )
                }
                telemetry.track(
                    Event.REDEEM_RESULT, 
                    "result" to if (result.alreadyRedeemed) "replayed" else "success", 
                    "product_id" to result.productId 
                )
                // A replayed code restores the membership but does not count as a new activation.
                if (!result.alreadyRedeemed) telemetry.track(
                    Event.MEMBER_ACTIVATED, 
                    "product_id" to result.productId 
                )
                // Called only on this path, where the refreshed membership is active for the same
                // owner.
                onConfirmed()

            } catch (error: AccountError) {
                // Only AccountError is caught here; any other exception after acceptance still
                // reaches work and gets the generic message.
                if (!accepted) throw error 

                telemetry.track(
                    Event.REDEEM_RESULT, 
                    "result" to "accepted_pending", 
                    "error_code" to Failures.code(error).name.lowercase()
                ) 

                mutable.update { it.copy(message = "兑换已记录，会员状态暂未刷新，请联网后点「刷新会员状态」。") } 
            }
        }
    }

    private suspend fun work(redeeming: Boolean = false, block: suspend () -> Unit) {
        // A call that finds the lock held returns without changing state or sending telemetry.
        if (!lock.tryLock()) return 
        if (redeeming) telemetry.track(Event.REDEEM_START) 
        val start = System.nanoTime() 
        mutable.update { it.copy(busy = true, redeeming = redeeming, message = null) } 
        try { 
            block() 
        } catch (e: CancellationException) { 
            throw e 

        } catch (error: Exception) {
             telemetry.result(
                 if (redeeming) Event.REDEEM_RESULT else Event.CATALOG, 
                 error, 
                 "duration_ms" to elapsedMs(start) 
            )

             telemetry.failure("redemption", error)

             mutable.update {
                  it.copy(
                      message = if (error is AccountError) error.message else "会员服务暂不可用，请稍后重试" 
                ) 
            } 
        } finally {
            // Runs on every exit, including return@work, errors and cancellation, so the mutex
            // never stays held.
            mutable.update { it.copy(busy = false, redeeming = false) } 
            lock.unlock() 
        } 
    }
}
