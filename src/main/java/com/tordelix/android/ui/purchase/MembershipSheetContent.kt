/*
 * Renders the scrollable body of a membership sheet in one of three modes: code redemption,
 * purchase confirmation, or the default membership center. The mode comes from the redeemPage,
 * purchasePage and completed flags. Plain values such as busy, active and order are fixed when the
 * instance is built, while the State holders are read during composition, so their changes trigger
 * recomposition. User actions go to graph.access, graph.payments and graph.redemptions, or are
 * written into the caller's MutableState holders (code, help, confirmLogout, logoutAttempted).
 * Content extends ColumnScope, so it must be called inside a Column whose remaining height it
 * fills.
 */
package com.tordelix.android.ui.purchase

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tordelix.android.account.AccountMembership
import com.tordelix.android.account.AccountState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.purchase.AccessWall
import com.tordelix.android.purchase.AlipayCheckout
import com.tordelix.android.purchase.MembershipProduct
import com.tordelix.android.purchase.PaymentOrder
import com.tordelix.android.purchase.PaymentState
import com.tordelix.android.purchase.RedemptionState
import com.tordelix.android.purchase.formatCny
import com.tordelix.android.ui.AccountLegalLinks
import com.tordelix.android.ui.AccountNavigation
import com.tordelix.android.ui.AccountPrimaryAction
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.MembershipGold

/**
 * Holds no state of its own. Every value shown and every mutable holder written comes from the
 * caller. Booleans like busy and active are snapshots, so they only change when the caller
 * constructs a new instance.
 */
internal class MembershipSheetContent(
    private val redeemPage: Boolean,
    private val completed: Boolean,
    private val purchasePage: Boolean,
    private val onDismiss: () -> Unit,
    private val graph: AppGraph,
    private val wall: AccessWall,
    private val scroll: ScrollState,
    private val order: PaymentOrder?,
    private val product: MembershipProduct?,
    private val busy: Boolean,
    private val uriHandler: UriHandler,
    private val paymentMessage: String?,
    private val launchPayment: suspend (AlipayCheckout) -> String,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val active: Boolean,
    private val membership: AccountMembership?,
    private val lifetime: Boolean,
    private val accountState: State<AccountState>,
    private val redemptionMessage: String?,
    private val paymentState: State<PaymentState>,
    private val help: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val context: Context,
    private val redemptionState: State<RedemptionState>,
    private val logoutAttempted: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
) {
    /**
     * Draws the navigation bar first and then a weighted scrolling column. That column takes all
     * the height left below the bar and scrolls independently of it.
     */
    @Composable
    fun ColumnScope.Content() {
        // The when checks redeemPage before purchasePage, so redeemPage wins if both are set.
        // completed only changes the title on the redeem page, for example redeemPage=true with
        // completed=true shows the result title.
        val title = when {
            redeemPage && completed -> "兑换结果"
            redeemPage -> "兑换会员"
            purchasePage -> "确认购买"
            else -> "会员中心"
        }
        // The third argument is a back action that returns to graph.access.overview(wall.id) on
        // either sub-page, and is null on the center page. Keying remember on graph and wall keeps
        // the same lambda instance across recompositions until one of them changes.
        AccountNavigation(
            title,
            onDismiss,
            when {
                redeemPage -> remember(graph, wall) { { graph.access.overview(wall.id) } }
                purchasePage -> remember(graph, wall) { { graph.access.overview(wall.id) } }
                else -> null
            },
        )
        // The test tag follows the same mode choice as the title. verticalScroll is applied before
        // the padding, so the padding scrolls with the content instead of staying fixed around it.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .testTag(if (redeemPage) "membership-redemption" else if (purchasePage) "membership-checkout" else "paywall")
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Both values are read from State inside composition, so an account or catalog change
            // recomposes this column. paymentEnabled is true only when a catalog exists and its
            // enabled flag is exactly true; a missing catalog counts as disabled.
            val currentAccount = accountState.value.account
            val paymentEnabled = paymentState.value.catalog?.enabled == true
            // The redemption body is drawn only when purchasePage is false. With both flags set,
            // control falls to the purchase branch below.
            if (redeemPage && !purchasePage) {
                if (completed) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This is the success header shown after a redemption completes.
                        Icon(Icons.Outlined.CheckCircle, null, modifier = Modifier.size(56.dp), tint = MembershipGold)
                        Text("兑换成功", color = IosPalette.text, style = iosText(28, FontWeight.Bold))
                        // orEmpty shows an empty suffix rather than the text "null" when no
                        // account is loaded.
                        Text("会员已绑定到 ${currentAccount?.phoneMasked.orEmpty()}", color = IosPalette.placeholder, style = iosText(14))
                    }
                    // Here lifetime is derived from membership.isLifetime rather than the lifetime
                    // constructor value, and a null membership counts as not lifetime.
                    MembershipStatus(active, membership?.isLifetime == true, membership?.expiresAt)
                    // The done button is always enabled and simply dismisses the sheet.
                    AccountPrimaryAction("开始阅读", Modifier.testTag("membership-done"), true, true, onDismiss)
                    Text("重装或换机后登录此账号，即可恢复会员。", color = IosPalette.placeholder, style = iosText(12))
                } else {
                    // This is the intro shown before a code has been redeemed.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        Text("输入你的会员兑换码", color = IosPalette.text, style = iosText(24, FontWeight.Bold))
                        Text(
                            "已有 Android 会员兑换码仍可使用，复制后粘贴到下方。支付宝购买会自动开通，无需兑换码。",
                            color = IosPalette.placeholder,
                            style = iosText(14),
                        )
                    }
                    // A null second argument gives the account summary no tap action on this page.
                    AccountSummary(currentAccount?.phoneMasked, null)
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "兑换码",
                                modifier = Modifier.weight(1f),
                                color = IosPalette.text,
                                style = iosText(16, FontWeight.SemiBold),
                            )
                            // The paste button is styled as 44dp-tall text so it keeps a touch
                            // target of that height while the label stays vertically centred.
                            Text(
                                text = "粘贴",
                                modifier = Modifier
                                    .height(44.dp)
                                    .wrapContentHeight()
                                    .testTag("membership-paste")
                                    .iosClick {
                                        // Paste is ignored while busy, matching the text field,
                                        // which is disabled in the same state.
                                        if (!busy) {
                                            // Only the first clip item is read. coerceToText turns
                                            // non-text clips into text where possible, and any
                                            // null along the chain yields null.
                                            val text = context.getSystemService(ClipboardManager::class.java)
                                                ?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
                                            // The 100-character limit matches the text field's own
                                            // limit, so neither path can store a longer code. A
                                            // 120-character clip shows a toast and leaves code
                                            // unchanged; a blank or missing clip shows the
                                            // empty-clipboard toast.
                                            if (text.isNullOrBlank()) ToastManager.show("剪贴板没有兑换码") else if (text.length > 100) ToastManager.show("请仅复制兑换码") else {
                                                code.value = text
                                                // Clearing the message after the code changes stops
                                                // a stale redemption result from staying next to new
                                                // input.
                                                graph.redemptions.clearMessage()
                                            }
                                        }
                                    },
                                color = IosPalette.text,
                                style = iosText(14),
                            )
                        }
                        // The field's value lives in the caller's code state, so it survives
                        // recreation of this class.
                        BasicTextField(
                            value = code.value,
                            onValueChange = { value ->
                                if (value.length <= 100) {
                                    // Edits that would exceed 100 characters are dropped whole
                                    // rather than cut down. Pasting 150 characters into the field
                                    // leaves the previous value unchanged.
                                    code.value = value
                                    // As with paste, any accepted edit clears the previous
                                    // redemption message.
                                    graph.redemptions.clearMessage()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                                .background(IosPalette.secondary, RoundedCornerShape(12.dp))
                                .padding(16.dp)
                                .testTag("membership-code")
                                .semantics { contentDescription = "会员兑换码" },
                            enabled = !busy,
                            textStyle = iosText(16, color = IosPalette.text),
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Ascii,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                redeem(busy, active, completed, graph, wall, code, focus, keyboard, accountState)
                            }),
                            singleLine = true,
                            cursorBrush = SolidColor(IosPalette.text),
                            decorationBox = { field ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder appears only while code is empty. field() is
                                    // drawn after it so the input and cursor sit on top inside the
                                    // same box.
                                    if (code.value.isEmpty()) Text("输入兑换码", color = IosPalette.placeholder, style = iosText(16))
                                    field()
                                }
                            },
                        )
                        // The redemption result message appears directly under the field on this
                        // page; on the center page it is shown further down.
                        if (redemptionMessage != null) Text(
                            redemptionMessage,
                            modifier = Modifier.testTag("membership-redeem-message"),
                            color = IosPalette.text,
                            style = iosText(13),
                        )
                        // The label switches while redemptionState reports redeeming. The button
                        // needs not busy, not active and a non-blank code, so a code of only
                        // spaces keeps it disabled. The keyboard Done action calls the same redeem
                        // with the same arguments, so both submit paths behave identically.
                        AccountPrimaryAction(
                            if (redemptionState.value.redeeming) "正在兑换…" else "确认兑换",
                            Modifier.testTag("membership-redeem"),
                            !busy && !active && !code.value.isBlank(),
                            true,
                            { redeem(busy, active, completed, graph, wall, code, focus, keyboard, accountState) },
                        )
                    }
                    // These are the rules shown before confirming a redemption.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Text("兑换前请确认", color = IosPalette.text, style = iosText(14, FontWeight.SemiBold))
                        Text(
                            "每枚码只能绑定一个账号，兑换后不能转移。年卡有效期为 365 天，不自动扣款。会员有效期内不能再次兑换或升级终身。",
                            color = IosPalette.placeholder,
                            style = iosText(13),
                        )
                    }
                }
            } else if (purchasePage) {
                // This is the purchase confirmation page, with a heading and the current account.
                Text("开通 MMReader Pro+", color = IosPalette.text, style = iosText(26, FontWeight.Bold))
                AccountSummary(currentAccount?.phoneMasked, null)
                // A pending order shows its own stored amount instead of the catalog price. The
                // check order?.pending == true also smart-casts order to non-null for
                // order.amount.
                if (order?.pending == true) {
                    Text("原订单金额 ¥${formatCny(order.amount)}", color = IosPalette.text, style = iosText(22, FontWeight.Bold))
                    Text("该订单按创建时确认的金额结算。", color = IosPalette.placeholder, style = iosText(13))
                } else if (product != null) {
                    ProductCard(product)
                } else {
                    // With no pending order and no product, a catalog-unavailable block is shown.
                    // Its retry calls graph.payments.load.
                    CatalogUnavailable(busy) { graph.payments.load() }
                }
                Text("通过支付宝付款，确认到账后自动开通。会员绑定当前账号，重装或换机后可恢复。", color = IosPalette.placeholder, style = iosText(14))
                Text("一次付款，不自动续费。会员有效期内不能重复购买或升级终身。", color = IosPalette.placeholder, style = iosText(13))
                Text("支付时将调用支付宝 SDK 处理订单与支付环境信息。", color = IosPalette.placeholder, style = iosText(12))
                // runCatching keeps a failure to open the link, such as no app able to handle it,
                // from escaping the click. A toast is shown instead.
                Text(
                    text = "支付宝 SDK 隐私说明",
                    modifier = Modifier.heightIn(min = 44.dp).wrapContentHeight()
                        .iosClick { runCatching { uriHandler.openUri("https://opendocs.alipay.com/open/54/01g6qm") }.onFailure { ToastManager.show("无法打开网页，请稍后再试") } },
                    color = IosPalette.placeholder,
                    style = iosText(12),
                )
                // The payment message is drawn here on the purchase page, at size 14. On the
                // center page it appears lower down at size 13.
                if (paymentMessage != null) Text(paymentMessage, modifier = Modifier.testTag("payment-message"), color = IosPalette.text, style = iosText(14))
                if (order?.pending == true) {
                    // For a pending order, PendingPayment replaces the pay button. It gets three
                    // callbacks: a plain refresh, a resume that passes launchPayment, and
                    // refresh(true).
                    PendingPayment(order, busy, paymentEnabled, { graph.payments.refresh() }, { graph.payments.resume(launchPayment) }, { graph.payments.refresh(true) })
                } else {
                    // The unavailable notice appears above the pay button whenever paymentEnabled
                    // is false.
                    if (!paymentEnabled) Text("支付宝支付暂未开放，请稍后再试。", modifier = Modifier.testTag("payment-unavailable"), color = IosPalette.placeholder, style = iosText(14))
                    // The label checks launching first, then busy, then price. With busy=false and
                    // priceMinor=null it falls back to the no-price text. The click clears focus
                    // and hides the keyboard before pay starts, and it does nothing when product
                    // is null.
                    AccountPrimaryAction(
                        when {
                            paymentState.value.launching -> "正在打开支付宝…"
                            busy -> "正在确认订单…"
                            else -> product?.priceMinor?.let { "支付宝支付 ¥${formatCny(it)}" } ?: "暂时无法获取价格"
                        },
                        Modifier.testTag("payment-confirm"),
                        !busy && product != null && paymentEnabled,
                        true,
                        { focus.clearFocus(); keyboard?.hide(); product?.let { graph.payments.pay(it, launchPayment) } },
                    )
                    // The method reference passes graph.payments.load directly as the click
                    // handler. It is disabled while busy.
                    IosAction("刷新支付服务", modifier = Modifier.fillMaxWidth(), enabled = !busy, onClick = graph.payments::load)
                }
                // Setting help only flips the caller's flag; what it opens is up to the caller.
                Text(
                    "支付遇到问题？联系客服",
                    modifier = Modifier.height(44.dp).wrapContentHeight().iosClick { help.value = true },
                    color = IosPalette.placeholder,
                    style = iosText(14),
                )
            } else {
                // This is the center branch. It is reached only when both redeemPage and
                // purchasePage are false, so the repeated flag checks in it always pass here. The
                // banner appears only when the wall's reason carries a non-blank message.
                if (wall.reason.message.isNotBlank() && !purchasePage && !redeemPage) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(MembershipGold.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Outlined.Info, null, modifier = Modifier.size(18.dp), tint = MembershipGold)
                        Text(wall.reason.message, color = IosPalette.text, style = iosText(14))
                    }
                }
                // Active members see their status card with the lifetime constructor value. Others
                // see the product header instead.
                if (active && !purchasePage && !redeemPage) {
                    MembershipStatus(true, lifetime, membership?.expiresAt)
                } else if (!purchasePage && !redeemPage) Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Crown(Modifier.size(40.dp))
                    Text("MMReader Pro+", color = IosPalette.text, style = iosText(28, FontWeight.Bold))
                    // wall.busy switches the subtitle to a syncing notice while membership state
                    // is being fetched.
                    Text(
                        text = if (wall.busy) "正在同步会员状态…" else "专注阅读，解锁更多可能",
                        color = IosPalette.placeholder,
                        style = iosText(15),
                    )
                    // A non-active user whose membership still carries expiresAt gets an
                    // expired-on line, formatted by membershipDate.
                    if (membership?.expiresAt != null) Text("会员已于 ${membershipDate(membership.expiresAt)} 到期", color = IosPalette.placeholder, style = iosText(13))
                }
                // The summary tap is ignored while busy. It opens login when no account exists and
                // the account page otherwise. accountState is read inside the lambda, so the
                // choice uses the account at tap time and not at composition time.
                if (!purchasePage && !redeemPage) AccountSummary(currentAccount?.phoneMasked, remember(busy, accountState, graph, wall) { { if (!busy) if (accountState.value.account == null) graph.access.login(wall.id) else graph.access.showAccount(wall.id) } })
                // The plan section is hidden for active members, so they cannot start a second
                // purchase from here.
                if (!active && !purchasePage && !redeemPage) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("会员方案", color = IosPalette.text, style = iosText(18, FontWeight.SemiBold))
                    if (product != null) ProductCard(product, true)
                    else CatalogUnavailable(busy) { graph.payments.load() }
                    // The buy button checks only busy and product, not paymentEnabled, because it
                    // only navigates to the purchase page. The payment gate is applied on that
                    // page's pay button.
                    AccountPrimaryAction(
                        product?.priceMinor?.let { "支付宝购买会员 · ¥${formatCny(it)}" } ?: "暂时无法获取价格",
                        Modifier.testTag("membership-buy"),
                        !busy && product != null,
                        true,
                        { graph.access.openPurchase(wall.id) },
                    )
                    Text("登录后付款，到账自动开通；一次付款，不自动续费。", color = IosPalette.placeholder, style = iosText(12))
                    if (!paymentEnabled) Text("支付宝支付暂未开放，请稍后再试。", color = IosPalette.placeholder, style = iosText(12))
                    // The test tag depends on login state, but both cases run the same
                    // openRedemption call.
                    IosAction("已有兑换码", modifier = Modifier.fillMaxWidth().testTag(if (accountState.value.account == null) "paywall-login" else "membership-open-redeem"), enabled = !busy, onClick = { graph.access.openRedemption(wall.id) })
                    // On this page, resuming a pending order opens the purchase page rather than
                    // launching payment directly.
                    if (order?.pending == true) PendingPayment(order, busy, paymentEnabled, { graph.payments.refresh() }, { graph.access.openPurchase(wall.id) }, { graph.payments.refresh(true) })
                }
                // While busy, the text names the running task: redeeming when redemptionState
                // reports it, otherwise a general sync.
                if (busy) Text(if (redemptionState.value.redeeming) "正在兑换并刷新会员…" else "正在同步会员服务…", color = IosPalette.placeholder, style = iosText(13))
                // The default no-membership notice is not repeated here
                if (wall.message != null && wall.message != "当前账号暂无有效会员。" && !redeemPage) Text(wall.message!!, modifier = Modifier.testTag("paywall-message"), color = IosPalette.text, style = iosText(13))
                // The redemption message shows here only off the redeem page, so it never appears
                // twice.
                if (redemptionMessage != null && !redeemPage) Text(redemptionMessage, modifier = Modifier.testTag("membership-redeem-message"), color = IosPalette.text, style = iosText(13))
                if (paymentMessage != null && !purchasePage && !redeemPage) Text(paymentMessage, modifier = Modifier.testTag("payment-message"), color = IosPalette.text, style = iosText(13))
                // This is a fixed list of the membership benefits.
                if (!purchasePage && !redeemPage) Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("会员权益", color = IosPalette.text, style = iosText(18, FontWeight.SemiBold))
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(IosPalette.secondary, RoundedCornerShape(12.dp))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Benefit(Icons.Outlined.AllInclusive, "不限本地漫画导入数量")
                        Benefit(Icons.Outlined.CloudDownload, "网盘／WebDAV／SMB漫画下载")
                        Benefit(Icons.Outlined.Image, "自定义漫画封面")
                        Benefit(Icons.Outlined.IosShare, "漫画／漫画集导出")
                    }
                }
                // This note appears only when the purchase graph reports that local test access is
                // enabled.
                if (graph.purchase.testAccessEnabled && !purchasePage && !redeemPage) Text(
                    "本机测试权限已开放全部会员功能；账号会员以服务端确认结果为准。",
                    modifier = Modifier.testTag("debug-premium-access"),
                    color = IosPalette.placeholder,
                    style = iosText(12),
                )
                if (!purchasePage && !redeemPage) Text("重装或换机后，登录原账号即可恢复会员。", color = IosPalette.placeholder, style = iosText(12))
                if (!purchasePage && !redeemPage) Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // Restore is ignored while busy, the same rule the paste action follows.
                    Text("刷新会员状态", modifier = Modifier.height(44.dp).wrapContentHeight().testTag("paywall-restore").iosClick { if (!busy) graph.access.restore(wall.id) }, color = IosPalette.placeholder, style = iosText(14))
                    Text("联系客服", modifier = Modifier.height(44.dp).wrapContentHeight().iosClick { help.value = true }, color = IosPalette.placeholder, style = iosText(14))
                }
                if (currentAccount != null && !purchasePage && !redeemPage) {
                    // Logout does not sign out directly. It resets logoutAttempted to false and
                    // then sets confirmLogout, so the caller starts from a clean state when it
                    // responds.
                    IosAction("退出登录", modifier = Modifier.fillMaxWidth().testTag("membership-logout"), enabled = !busy) { logoutAttempted.value = false; confirmLogout.value = true }
                    Text("会员与此账号关联，退出登录不会删除本地漫画。", color = IosPalette.placeholder, style = iosText(12))
                }
            }
            // This sits after the branch chain, so it depends only on the flags. It appears on an
            // unfinished redemption, including when purchasePage is also set, and it dismisses the
            // keyboard before raising help.
            if (redeemPage && !completed) Text(
                "兑换遇到问题？联系客服",
                modifier = Modifier.align(Alignment.CenterHorizontally).height(44.dp).wrapContentHeight()
                    .iosClick { focus.clearFocus(); keyboard?.hide(); help.value = true },
                color = IosPalette.placeholder,
                style = iosText(14),
            )
            // The legal links are the last item in every mode and scroll with the content.
            AccountLegalLinks()
        }
    }
}
