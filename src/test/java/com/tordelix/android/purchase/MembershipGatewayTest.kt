package com.tordelix.android.purchase

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.account.AccountApi
import com.tordelix.android.account.AccountMembership
import com.tordelix.android.account.AccountRepository
import com.tordelix.android.account.MemorySessionStore
import com.tordelix.android.account.StandInGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipGatewayTest {
    /**
     * All coordinators launch their work here, so their results arrive off the test thread and
     * must be polled for.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val gateway: AccountApi = StandInGateway.api()
    // Only this test's own handler can make a membership paid; the stand-in never does.
    private var paid = false
    private val api = object : AccountApi by gateway {
        override suspend fun membership(accessToken: String): AccountMembership =
            gateway.membership(accessToken).let { if (paid) it.copy(active = true, isLifetime = true) else it }
    }
    private val accounts = AccountRepository(api, MemorySessionStore())
    private val purchase = PurchaseManager(accounts)

    private fun signedIn() = runBlocking { accounts.register(StandInGateway.phone(), "password-1") }

    /**
     * Polls every 50 ms and fails the test by timeout after 20 seconds.
     */
    private fun until(condition: () -> Boolean) = runBlocking { withTimeout(20_000) { while (!condition()) delay(50) } }

    @Test
    fun gatedActionOpensTheWallAndRunsOnceMembershipIsConfirmed() = runBlocking {
        signedIn()
        val access = AccessCoordinator(accounts, purchase, scope)
        var exported = 0
        // The block counts a run only after requireExportAccess returns, so exported stays 0 while
        // the account is not a member.
        access.run(AccessReason.EXPORT) { purchase.requireExportAccess(); exported++ }
        val wall = access.wall.value!!
        assertEquals(AccessReason.EXPORT, wall.reason)
        assertEquals(AccessScreen.PAYWALL, wall.screen)
        // Restoring while unpaid keeps the wall open and sets its message to the text for an
        // account with no active membership.
        access.restore(wall.id)
        until { access.wall.value?.message == "当前账号暂无有效会员。" }
        assertEquals(0, exported)
        paid = true
        // With membership now paid, restore closes the wall and runs the held export exactly once.
        access.restore(wall.id)
        until { access.wall.value == null }
        assertEquals(1, exported)
    }

    @Test
    fun redemptionIsCheckedLocallyAndRefusedByTheGateway() {
        signedIn()
        val redemptions = RedemptionCoordinator(accounts, purchase, RedemptionHttpApi(StandInGateway.api(), accounts), scope)
        // The coordinator picks up the signed-in account on its own, so redeeming before owner is
        // set could act without one.
        until { redemptions.state.value.owner != null }
        // A code this short fails the local check, which asks for the complete code and says
        // dashes may be pasted.
        runBlocking { redemptions.redeem("ABCD-1234").join() }
        assertEquals("请输入完整兑换码，可粘贴包含横线的兑换码", redemptions.state.value.message)
        // Spaces, dashes and lower case pass the local check, and the gateway then refuses the
        // code as invalid or revoked.
        runBlocking { redemptions.redeem("abcd efgh-jkmn pqrs-tuvw xyz2-3456 789a").join() }
        assertEquals("兑换码无效或已作废，请核对后重试", redemptions.state.value.message)
        // Neither attempt counts as a success.
        assertEquals(0L, redemptions.state.value.successCount)
    }

    @Test
    fun purchaseLaunchesAlipayEndsUnpaidAndCloses() {
        signedIn()
        val owner = accounts.state.value.account!!.id
        val store = LocalPaymentAttemptStore(ApplicationProvider.getApplicationContext())
        // The attempt store keeps the open order per account, which is what lets it be checked and
        // cleared below.
        val payments = PaymentCoordinator(accounts, purchase, PaymentHttpApi(StandInGateway.api(), accounts), store, scope, launchDispatcher = Dispatchers.IO)
        runBlocking { payments.load().join() }
        val product = payments.state.value.catalog!!.products.single()
        var launched: AlipayCheckout? = null
        // The served Alipay SDK runs; under Robolectric it returns without a payment.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { payments.pay(product) { launched = it; AlipayLauncher.pay(activity, it) }.join() }
        // A launch that ends without payment leaves the result pending and warns against paying
        // twice.
        assertEquals("支付结果待确认，请稍后查询原订单，勿重复付款。", payments.state.value.message)
        assertEquals("sandbox", launched?.environment)
        val order = payments.state.value.order!!
        assertTrue(order.pending)
        // The unfinished order is saved for this account, so it can be checked again later.
        assertNotNull(store.read(owner))
        // Refreshing with close set closes the order and removes its saved record, and no premium
        // access is granted.
        runBlocking { payments.refresh(close = true).join() }
        assertEquals("CLOSED", payments.state.value.order?.status)
        assertNull(store.read(owner))
        assertFalse(purchase.hasPremiumAccess())
    }
}
