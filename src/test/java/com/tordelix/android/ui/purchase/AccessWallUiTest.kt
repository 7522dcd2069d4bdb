/*
 * Drives the account sheet and the access wall in a bare ComponentActivity against StandInGateway,
 * and skips every test unless the build's gateway URL is that gateway's. Screens are set directly
 * with setContent, and actions that open the wall are launched on graph.scope. Because the
 * coordinators post to the main looper, shows() and tap() advance its clock by hand on every poll.
 * tap() also waits until the wall, payments and redemptions all report not busy.
 */
package com.tordelix.android.ui.purchase

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tordelix.android.BuildConfig
import com.tordelix.android.account.AccountApi
import com.tordelix.android.account.AccountError
import com.tordelix.android.account.StandInGateway
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.purchase.AccessReason
import com.tordelix.android.ui.account.AccountSheet
import com.tordelix.android.ui.RegisterComponentActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The account sheet and the membership wall against the gateway stand-in (`-Pstubs`). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccessWallUiTest {
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * compose is not a rule itself; the chain makes RegisterComponentActivity the outer rule, so
     * it starts before the compose rule launches its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    private val graph get() = (compose.activity.application as TordeLixApplication).graph

    @Before
    fun gateway() {
        // An assumption, not an assertion: with another gateway URL the tests are reported as
        // skipped.
        assumeTrue(BuildConfig.GATEWAY_BASE_URL == StandInGateway.URL)
        StandInGateway.api()
    }

    // The coordinators run on the main looper, whose clock Robolectric moves only when told.
    private fun shows(text: String) = compose.waitUntil(30_000) {
        // Each poll moves the main looper clock by 100 ms, so delayed posts come due across polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    // Taps wait until no wall, payment or redemption work is running: the sheet disables its actions meanwhile.
    private fun tap(tag: String) {
        // Lets the sheet's entrance animation end first, so the tap lands on the sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            graph.access.wall.value?.busy != true && !graph.payments.state.value.busy && !graph.redemptions.state.value.busy
        }
        // The sheet's own click merges its scroll column away; the unmerged tree knows that column's viewport.
        compose.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo().performClick()
    }

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    @Test
    fun gatedActionOpensTheWallWhereRedemptionAndPurchaseEndUnpaid() {
        runBlocking { graph.accounts.register(StandInGateway.phone(), "password-1") }
        compose.setContent { AccessWallHost(graph) }
        // Launched on graph.scope rather than blocking, so access.run can hold the wall open while
        // the test taps through it; requireExportAccess is the gated call it guards.
        graph.scope.launch { graph.access.run(AccessReason.EXPORT) { graph.purchase.requireExportAccess() } }
        shows(AccessReason.EXPORT.message)
        tap("membership-open-redeem")
        type("membership-code", "ABCD-EFGH-JKMN-PQRS-TUVW-XYZ2-3456-789A")
        tap("membership-redeem")
        shows("兑换码无效或已作废，请核对后重试")
        // Back leaves the redeem form for the wall's main view, where buying starts.
        compose.onNodeWithContentDescription("返回").performClick()
        tap("membership-buy")
        tap("payment-confirm")
        shows("支付结果待确认，请稍后查询原订单，勿重复付款。")
        tap("payment-close")
        shows("已刷新")
    }

    @Test
    fun accountSheetRegistersLogsOutAndRefusesWrongInput() {
        compose.setContent { AccountSheet(graph, onClose = {}) }
        val phone = StandInGateway.phone()
        // A five-digit number is refused with the phone number message.
        type("account-phone", "12345")
        type("account-password", "password-1")
        tap("account-submit")
        shows("请输入正确的中国大陆手机号")
        // Switching to register mode brings the confirm field used below.
        tap("account-toggle-mode")
        compose.onNodeWithTag("account-phone").performTextClearance()
        type("account-phone", phone)
        type("account-password", "password-1")
        type("account-confirm", "password-1")
        tap("account-submit")
        // Signed in, the sheet masks the number: the first three and last four digits around four
        // stars, so an 11-digit abcdefghijk reads abc****hijk.
        shows(phone.take(3) + "****" + phone.takeLast(4))
        tap("account-logout")
        shows("登录")
        compose.onNodeWithTag("account-phone").performTextClearance()
        type("account-phone", phone)
        type("account-password", "password-x")
        tap("account-submit")
        shows("手机号或密码错误")
    }

    @Test
    fun offlineAccountChecksAgainFromTheSheet() {
        val accounts = graph.accounts
        val gateway = accounts.api
        var reachable = true
        // Swaps the private api field for a delegate that forwards everything to the gateway but
        // throws a network AccountError from account() while reachable is false; the field name
        // must match the class, or getDeclaredField throws.
        accounts.javaClass.getDeclaredField("api").apply { isAccessible = true }.set(accounts, object : AccountApi by gateway {
            override suspend fun account(accessToken: String) =
                if (reachable) gateway.account(accessToken) else throw AccountError("NETWORK", "连接失败，请检查网络后重试")
        })
        runBlocking { accounts.register(StandInGateway.phone(), "password-1") }
        reachable = false
        // The refresh fails while unreachable; runCatching keeps the error from ending the test,
        // and the sheet opened next shows it.
        runBlocking { runCatching { accounts.refreshAccount() } }
        compose.setContent { AccountSheet(graph, onClose = {}) }
        shows("连接失败，请检查网络后重试")
        reachable = true
        // With the gateway reachable again, the sheet's refresh succeeds and the signed-in text
        // follows.
        tap("account-refresh")
        shows("已登录")
    }
}
