/*
 * Coordinates a membership purchase: it loads the catalog, refreshes entitlement and order status,
 * launches a checkout and confirms its outcome, and publishes everything through one PaymentState
 * flow. The public actions launch on the given scope and run inside work, which holds a mutex, so
 * overlapping actions are dropped rather than queued. Every order reaches the state through
 * accept, which checks ownership, strips the checkout payload, clears the stored attempt once the
 * order settles and counts new payments. After each suspension, steps re-read the signed-in
 * account id and stop if it changed, so one account's results are not written after a switch.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountRepository
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.EventTracker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class PaymentCoordinator(
    internal val accounts: AccountRepository,
    internal val purchase: PurchaseManager,
    internal val api: PaymentApi,
    internal val store: PaymentAttemptStore,
    private val scope: CoroutineScope,
    private val onConfirmed: () -> Unit = {},
    private val telemetry: EventTracker = EventTracker.None,
    private val launchDispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    // Only taken with tryLock in work, so a second action returns at once instead of waiting for
    // the lock.
    private val lock = Mutex()

    // Internal so other code in the module can update it; outside callers get only the read-only
    // state view.
    internal val mutable = MutableStateFlow(PaymentState())
    val state: StateFlow<PaymentState> = mutable.asStateFlow()

    init {
        // Collection starts at construction and runs until the scope is cancelled.
        scope.launch {
            AccountOwnerFlow(accounts.state).collect(OwnerCollector(this@PaymentCoordinator))
        }
    }

    fun load() = scope.launch {
        work { loadCatalog() }
    }

    // On any exception the catalog is set to null before rethrowing, so a stale list is not shown
    // and the caller still sees the failure.
    internal suspend fun fetchCatalog(): PaymentCatalog {
        return try {
            val value = api.catalog()
            mutable.update { it.copy(catalog = value) }
            value
        } catch (error: Exception) {
            mutable.update { it.copy(catalog = null) }
            throw error
        }
    }

    fun refresh(close: Boolean = false) = scope.launch {
        work(paymentAction = true) {
            // With no signed-in account the action stops here, and work shows this AccountError
            // message.
            if (accounts.state.value.account == null) throw AccountError("NOT_SIGNED_IN", "\u8bf7\u5148\u767b\u5f55\u5e76\u4fdd\u6301\u7f51\u7edc\u540e\u5237\u65b0\u767b\u5f55\u72b6\u6001")
            // Runs before and outside runCatching, so its failure ends the whole action in work's
            // handler.
            purchase.refresh()
            coroutineScope {
                // Both fetches run at once, and runCatching keeps one failure from cancelling the
                // other.
                val memberJob = async { runCatching { fetchCatalog() } }
                val paymentJob = async { runCatching { refreshBlock(close) } }
                val freshCatalog = memberJob.await()
                val paymentRefresh = paymentJob.await()
                // Chooses the message from both outcomes; for example, a loaded catalog with a
                // failed payment refresh takes the third branch.
                val remainingMessage = when {
                    freshCatalog.isFailure && paymentRefresh.isFailure -> "\u9875\u9762\u5df2\u540c\u6b65\uff0c\u4f1a\u5458\u4e0e\u652f\u4ed8\u72b6\u6001\u6682\u4e0d\u53ef\u7528"
                    freshCatalog.isFailure -> "\u6743\u76ca\u5df2\u6821\u9a8c\uff0c\u4f46\u5957\u9910\u5217\u8868\u6682\u4e0d\u53ef\u7528"
                    paymentRefresh.isFailure -> "\u6743\u76ca\u5df2\u6821\u9a8c\uff0c\u652f\u4ed8\u72b6\u6001\u6682\u4e0d\u53ef\u7528"
                    else -> "\u5df2\u5237\u65b0"
                }
                mutable.update { it.copy(message = remainingMessage) }
            }
        }
    }

    internal suspend fun recover() {
        // With no signed-in account there is nothing to recover.
        val owner = accounts.state.value.account?.id ?: return
        // The in-memory order is reused only if it belongs to this owner; if it is pending it is
        // refreshed directly, without the server's pending list.
        val online = mutable.value.order?.takeIf { it.owner == owner }
        if (online?.pending == true) { accept(owner, api.refresh(owner, online.id)); return }
        // The account is checked again after this call, because it suspends.
        val pending = api.pending(owner).firstOrNull()
        if (accounts.state.value.account?.id != owner) return
        mutable.update { it.copy(owner = owner, order = pending) }
        // Without a pending order, only membership is refreshed.
        if (pending != null) accept(owner, api.refresh(owner, pending.id)) else purchase.refresh()
    }

    fun pay(expected: MembershipProduct, launch: suspend (AlipayCheckout) -> String) = scope.launch {
        work(paymentAction = true) { payBlock(expected, launch) }
    }

    fun resume(launch: suspend (AlipayCheckout) -> String) = scope.launch {
        work(paymentAction = true) { resumeBlock(launch) }
    }

    internal suspend fun launch(owner: String, order: PaymentOrder, sdk: suspend (AlipayCheckout) -> String) {
        // Returns without launching unless there is a checkout payload, the order is pending, the
        // channel is ALIPAY and the owner is still signed in.
        val checkout = order.checkout ?: return
        if (!order.pending || order.channel != "ALIPAY" || accounts.state.value.account?.id != owner) return
        mutable.update { it.copy(launching = true) }
        telemetry.track(Event.ALIPAY_CHECKOUT, "channel" to "alipay", "product_id" to order.productId, "result" to "launched")
        // The SDK call runs on launchDispatcher, which is Main by default; the finally block
        // clears launching even if the SDK throws or is cancelled.
        val result = try { withContext(launchDispatcher) { launchResult(sdk, checkout) } } finally { mutable.update { it.copy(launching = false) } }
        if (accounts.state.value.account?.id != owner) return
        // A result of "6001" selects one message, and any other result selects the other.
        mutable.update { it.copy(message = if (result == "6001") "\u5df2\u53d6\u6d88\u4ed8\u6b3e\uff0c\u6b63\u5728\u786e\u8ba4\u8ba2\u5355\u72b6\u6001\u3002" else "\u6b63\u5728\u786e\u8ba4\u652f\u4ed8\u7ed3\u679c\u2026") }
        // Poll the order a few times until it leaves the pending state.
        repeat(3) { attempt ->
            val fresh = api.refresh(owner, order.id); accept(owner, fresh)
            // There are at most three refreshes with 1500 ms between them and none after the last,
            // so about 3000 ms of waiting in total.
            if (!fresh.pending) return
            if (attempt < 2) delay(1500L)
        }
        // Reached only while the order is still pending after the third refresh.
        mutable.update { it.copy(message = if (result == "6001") "\u5df2\u53d6\u6d88\u4ed8\u6b3e\uff0c\u53ef\u7ee7\u7eed\u539f\u8ba2\u5355\u6216\u67e5\u8be2\u72b6\u6001\u3002" else "\u652f\u4ed8\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u8bf7\u7a0d\u540e\u67e5\u8be2\u539f\u8ba2\u5355\uff0c\u52ff\u91cd\u590d\u4ed8\u6b3e\u3002") }
    }

    internal suspend fun accept(owner: String, order: PaymentOrder) {
        // An order for another owner is an error, while a changed sign-in only stops the update.
        if (order.owner != owner) throw AccountError("INVALID_RESPONSE", "\u8ba2\u5355\u5f52\u5c5e\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d")
        if (accounts.state.value.account?.id != owner) return
        val previous = mutable.value.order
        // Read before the clear below, so it records whether an attempt was stored before this
        // order settled.
        val hadPersistedAttempt = store.read(owner) != null
        // The exposed state never keeps the checkout payload.
        mutable.update { it.copy(owner = owner, order = order.copy(checkout = null)) }
        // Any status that is not pending removes the stored attempt.
        if (!order.pending) store.clear(owner)
        if (order.status == "PAID") {
            val member = purchase.refresh()
            if (accounts.state.value.account?.id != owner) return
            if (member.active) {
                // For example, order A moving from PENDING to PAID counts, but a second accept of
                // paid A does not, so successCount and telemetry do not double.
                val newSuccess = previous?.id != order.id || previous?.status != "PAID"
                mutable.update { it.copy(message = "\u652f\u4ed8\u6210\u529f\uff0c\u4f1a\u5458\u5df2\u5f00\u901a\u3002", successCount = it.successCount + if (newSuccess) 1 else 0) }
                if (newSuccess) {
                    telemetry.track(Event.ALIPAY_RESULT, "channel" to "alipay", "product_id" to order.productId, "result" to "success")
                    if (hadPersistedAttempt) telemetry.track(Event.MEMBER_ACTIVATED, "product_id" to order.productId, "channel" to "alipay")
                }
                // Called on every active confirmation, repeats included.
                onConfirmed()
            } else mutable.update { it.copy(message = "\u4ed8\u6b3e\u5df2\u786e\u8ba4\uff0c\u5f53\u524d\u6743\u76ca\u5df2\u5230\u671f\u6216\u64a4\u9500\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u6838\u5bf9\u3002") }
        } else if (!order.pending) mutable.update {
            it.copy(message = when (order.status) {
                "CLOSED" -> "\u8ba2\u5355\u5df2\u5173\u95ed\uff0c\u53ef\u91cd\u65b0\u9009\u62e9\u5957\u9910\u3002"
                "REFUNDED" -> "\u8ba2\u5355\u5df2\u9000\u6b3e\uff0c\u76f8\u5173\u6743\u76ca\u5df2\u64a4\u9500\u3002"
                else -> "\u8ba2\u5355\u9700\u8981\u4eba\u5de5\u6838\u5bf9\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u3002"
            })
        }
    }

    // Runs one action at a time; a call made while another is running is skipped.
    private suspend fun work(paymentAction: Boolean = false, block: suspend () -> Unit) {
        if (!lock.tryLock()) return
        // Marks the state busy and clears the old message before the action starts.
        mutable.update { it.copy(busy = true, message = null) }
        // Cancellation is rethrown so scope cancellation still propagates. Any other exception
        // becomes a message: an AccountError shows its own text, and everything else shows a fixed
        // one.
        try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) {
            mutable.update { it.copy(message = if (error is AccountError) error.message else "\u652f\u4ed8\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u67e5\u8be2\u539f\u8ba2\u5355\u540e\u91cd\u8bd5") }
            // Failure telemetry is sent only for payment actions, not for load.
            if (paymentAction) telemetry.track(Event.ALIPAY_RESULT, "channel" to "alipay", "result" to "failure")
        }
        finally {
            // Clears busy and launching before the lock is released.
            mutable.update { it.copy(busy = false, launching = false) }; lock.unlock()
        }
    }
}
