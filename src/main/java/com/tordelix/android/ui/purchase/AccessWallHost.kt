/*
 * Shows whichever access wall the coordinator currently holds: a login sheet, an account sheet, or
 * a membership sheet, each tagged with a telemetry screen name. The membership sheet collects
 * redemption, payment, account and membership flows from the app graph. It keeps only the parts
 * owned by the signed-in account and works out whether to draw the redemption page, the purchase
 * page or the status overview. User actions call back into graph.access, graph.redemptions and
 * graph.payments with the wall's id, and effects keyed on wall id, page, account and redemption
 * success count reset input, scroll and dialogs. Small composables below draw the account row,
 * status card, product card, pending order, catalog retry, agreement links and crown icon.
 */
package com.tordelix.android.ui.purchase

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountState
import com.tordelix.android.app.AppGraph
import com.tordelix.android.purchase.AccessScreen
import com.tordelix.android.purchase.AccessWall
import com.tordelix.android.purchase.AlipayCheckout
import com.tordelix.android.purchase.AlipayLauncher
import com.tordelix.android.purchase.MembershipPage
import com.tordelix.android.purchase.MembershipProduct
import com.tordelix.android.purchase.PaymentOrder
import com.tordelix.android.purchase.formatCny
import com.tordelix.android.telemetry.TrackScreen
import com.tordelix.android.ui.AccountSupportSheet
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosEntry
import com.tordelix.android.ui.IosEntryComponent
import com.tordelix.android.ui.IosGroup
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.LocalAppLanguage
import com.tordelix.android.ui.MembershipGold
import com.tordelix.android.ui.account.AccountSheet
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Presents the current access wall as a login, account or membership sheet. */
@Composable
fun AccessWallHost(graph: AppGraph) {
    // Collection follows the lifecycle, so while the host is stopped, wall changes are picked up
    // only when it starts again.
    val wall by graph.access.wall.collectAsStateWithLifecycle()
    // The lambda receives the presented wall as shown, and every callback below passes shown.id,
    // so each action names the wall it came from rather than whatever wall is current.
    IosPresentation(wall) { shown ->
        TrackScreen(
            graph.telemetry,
            when (shown.screen) {
                // The same shown.screen value picks both the telemetry name here and the sheet
                // below, so the two cannot disagree.
                AccessScreen.LOGIN -> "login"
                AccessScreen.ACCOUNT -> "account"
                // A paywall on the REDEEM page is reported as "redemption" and any other paywall
                // page as "pro"; for example, a PURCHASE page reports "pro".
                AccessScreen.PAYWALL -> if (shown.page == MembershipPage.REDEEM) "redemption" else "pro"
            },
            40,
        )
        // Each branch wires its close action to a different coordinator call: closeLogin,
        // closeAccount or dismiss.
        when (shown.screen) {
            AccessScreen.LOGIN -> AccountSheet(
                graph = graph,
                message = when (shown.page) {
                    // The login prompt depends on why login was asked for: the two membership
                    // pages get fixed texts, and any other page falls back to the message of the
                    // wall's reason.
                    MembershipPage.REDEEM ->
                        "登录后兑换会员，权益将绑定到你的账号"
                    MembershipPage.PURCHASE ->
                        "登录后通过支付宝购买，会员将绑定到你的 MMReader 账号"
                    else -> shown.reason.message
                },
                onSignedIn = { graph.access.signedIn(shown.id) },
                onClose = { graph.access.closeLogin(shown.id) },
            )
            // The account sheet gets no sign-in callback, only a close that reports closeAccount
            // for this wall.
            AccessScreen.ACCOUNT -> AccountSheet(graph, onClose = { graph.access.closeAccount(shown.id) })
            // The trailing lambda is the sheet's onDismiss, so closing the membership sheet always
            // reports dismiss for this exact wall id.
            AccessScreen.PAYWALL -> MembershipSheet(graph, shown) { graph.access.dismiss(shown.id) }
        }
    }
}

@Composable
private fun MembershipSheet(graph: AppGraph, wall: AccessWall, onDismiss: () -> Unit) {
    // The State holders are kept alongside their delegated values because MembershipSheetContent
    // below receives the holders themselves.
    val redemptionState = graph.redemptions.state.collectAsStateWithLifecycle()
    val redemption by redemptionState
    val paymentState = graph.payments.state.collectAsStateWithLifecycle()
    val payment by paymentState
    val accountStateHolder = graph.accounts.state.collectAsStateWithLifecycle()
    val accountState by accountStateHolder
    // The membership flow is filtered against the signed-in account on the next lines before
    // anything uses it.
    val currentMembership by graph.purchase.membership.collectAsStateWithLifecycle()
    // This is null while signed out, and several checks below compare owners against it.
    val signedInAccountId = accountState.account?.id
    // Only trust a membership that belongs to the signed-in account.
    val membership = currentMembership?.takeIf { it.accountId == signedInAccountId }
    // A missing membership counts as inactive because null is not equal to true.
    val membershipActive = membership?.active == true
    // Lifetime is shown only for an active membership, so a lifetime record that is not active
    // gets the non-lifetime wording.
    val lifetime = membership?.isLifetime == true && membershipActive
    // Any one of the wall, redemption or payment operations running makes the whole sheet busy,
    // and most controls check this single flag.
    val busy = wall.busy || redemption.busy || payment.busy
    // The redemption page is chosen by the wall itself; showRedemption below also depends on
    // membership and progress.
    val redemptionRequest = wall.page == MembershipPage.REDEEM
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // One scroll state is shared by the page-change and redemption-success effects, which both
    // reset the sheet to the top.
    val scrollState = rememberScrollState()

    // Clearing focus alone can leave the keyboard open, so it is also hidden; the controller may
    // be null, in which case only focus is cleared.
    fun clearInputFocus() {
        focusManager.clearFocus()
        keyboardController?.hide()
    }

    // Keyed on wall id and account, so a new wall or a switch of account starts with an empty
    // code, while a failed attempt on the same wall keeps the typed code.
    val codeState = remember(wall.id, signedInAccountId) { mutableStateOf("") }
    var code by codeState
    // These flags are remembered without keys, so they survive wall and page changes; the logout
    // flags are reset by the account effect below instead.
    val supportState = remember { mutableStateOf(false) }
    var support by supportState
    val confirmLogoutState = remember { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    val logoutAttemptedState = remember { mutableStateOf(false) }
    var logoutAttempted by logoutAttemptedState
    // Success count when this request was opened; only a later success counts
    // as a completed redemption.
    val initialSuccessCount = remember(wall.id, wall.page, signedInAccountId) {
        // Read once per key set; for example, if successCount is 2 when the page opens and a
        // redemption succeeds, it becomes 3 and justRedeemed turns true. Reopening the page
        // captures a new baseline, so an older success no longer counts.
        redemption.successCount
    }
    // Only meaningful on the redemption page; on any other page it is false, even if the count has
    // grown.
    val justRedeemed = redemptionRequest &&
        redemption.successCount > initialSuccessCount
    // Stays on the redemption form after membership becomes active while the result is fresh or a
    // request is still running, so the outcome is shown before the overview takes over.
    val showRedemption = redemptionRequest && (!membershipActive || justRedeemed || busy)
    // A purchase page for an already active membership is not drawn as a purchase form; the
    // overview effect below moves it on.
    val showPurchase = wall.page == MembershipPage.PURCHASE && !membershipActive
    // A message is shown only when its owner matches the signed-in id; while signed out, this
    // means only a message whose owner is also null.
    val redemptionMessage = redemption.message.takeIf {
        redemption.owner == signedInAccountId
    }
    val paymentMessage = payment.message.takeIf {
        payment.owner == signedInAccountId
    }
    // A pending order from another account is hidden; with no order, it?.owner is null and the
    // result is null either way.
    val pendingOrder = payment.order.takeIf { it?.owner == signedInAccountId }
    // Only a catalog with exactly one product is offered.
    val product = payment.catalog?.products?.singleOrNull()
    // Remembered per context so payments.pay and payments.resume receive a stable suspend
    // function; it resolves the hosting Activity when it runs, not when it is created.
    val launchPayment = remember<suspend (AlipayCheckout) -> String>(context) {
        { checkout ->
            val activity = context.activity()
                ?: throw AccountError(
                    "PAYMENT_PENDING",
                    "请重新打开会员页查询订单",
                )
            // The String that AlipayLauncher.pay returns is passed straight back to the payment
            // coordinator that called this function.
            AlipayLauncher.pay(activity, checkout)
        }
    }

    // On each new wall, an old redemption message is cleared before the payment state is reloaded;
    // this also runs on the first composition.
    LaunchedEffect(wall.id) {
        graph.redemptions.clearMessage()
        graph.payments.load()
    }
    // Reload payment state whenever the screen resumes, e.g. after Alipay.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // This reload runs on every resume, not only after checkout, so returning from any other
        // app also refreshes the order and catalog.
        graph.payments.load()
    }
    // When the account changes, the logout dialog and its Done state are reset; when logout clears
    // the account, this also closes the dialog.
    LaunchedEffect(signedInAccountId) {
        confirmLogout = false
        logoutAttempted = false
    }
    // Runs on first composition and on every page switch: it drops the keyboard, jumps to the top
    // without animation and clears the redemption message, so a message from one page does not
    // show on the next.
    LaunchedEffect(wall.page) {
        clearInputFocus()
        scrollState.scrollTo(0)
        graph.redemptions.clearMessage()
    }
    // Reset the code only after a successful redemption so failed codes stay
    // available for correction.
    LaunchedEffect(justRedeemed) {
        // The effect also runs when justRedeemed goes back to false, and this check leaves the
        // code untouched then.
        if (justRedeemed) {
            code = ""
            clearInputFocus()
            scrollState.animateScrollTo(0)
        }
    }

    // The guard repeats the one on the submit button, because the IME Done action can still call
    // this while the button is hidden.
    fun redeem() {
        if (!busy && !membershipActive && code.isNotBlank() && !justRedeemed) {
            clearInputFocus()
            if (accountState.account == null) {
                // A signed-out user's code is not sent; the wall is handed back to the
                // coordinator's openRedemption with this wall id instead.
                graph.access.openRedemption(wall.id)
            } else {
                graph.redemptions.redeem(code)
            }
        }
    }
    // Once the membership is active, a requested redeem or purchase page
    // hands over to the access overview.
    LaunchedEffect(
        membershipActive,
        justRedeemed,
        busy,
        wall.page,
    ) {
        // The !justRedeemed and !busy terms keep a finished or running redemption on
        // screen. Without them the sheet would jump to the overview as soon as the membership
        // turns active, hiding the result.
        if (
            membershipActive &&
            !busy &&
            (
                (redemptionRequest && !justRedeemed) ||
                    wall.page == MembershipPage.PURCHASE
                )
        ) {
            // For example, an active membership on the PURCHASE page while idle moves to the
            // overview, while a REDEEM page that has just succeeded stays put because justRedeemed
            // is true.
            graph.access.overview(wall.id)
        }
    }

    // The simpler body of this sheet, kept beside MembershipSheetContent (the fuller body shown
    // below) and pointed at the same coordinator API.
    @Composable
    fun SimpleMembershipBody() {
        // The second argument is passed the same way in every IosSheet call in this file.
        IosSheet(onDismiss, true) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .imePadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .testTag("membership-sheet"),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The redemption title wins over the purchase title, and the plain membership
                // title is used for the overview.
                Text(
                    if (showRedemption) {
                        "兑换会员"
                    } else if (showPurchase) {
                        "获取服务"
                    } else {
                        "会员"
                    },
                    color = IosPalette.text,
                    style = iosText(20, FontWeight.Bold),
                    modifier = Modifier.testTag("paywall-title"),
                )

                // Read once per composition, so the summary row, the page spacer and the logout
                // controls all agree on the sign-in state.
                val signedInAccount = accountState.account
                if (signedInAccount != null) {
                    // Shows the masked phone of the account, and tapping it sends this wall to the
                    // coordinator's login.
                    AccountSummary(signedInAccount.phoneMasked) {
                        graph.access.login(wall.id)
                    }
                }
                // The wall's own message appears only on the purchase form; the other pages ignore
                // it.
                wall.message
                    ?.takeIf { showPurchase }
                    ?.let {
                        Text(
                            it,
                            color = IosPalette.secondaryText,
                            style = iosText(15),
                            modifier = Modifier.testTag("paywall-message"),
                        )
                    }

                // On the redemption page this action opens the support sheet for a signed-in user
                // and routes a signed-out user through openRedemption.
                if (showRedemption) {
                    IosAction(
                        "这是朋友送给我的兑换码",
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("redeem-illustration"),
                        enabled = !busy,
                        onClick = {
                            if (!busy) {
                                if (accountState.account == null) {
                                    graph.access.openRedemption(wall.id)
                                } else {
                                    support = true
                                }
                            }
                        },
                    )
                } else if (!showPurchase) {
                    // The overview shows the status card first, then the action group; expiresAt
                    // is null when there is no matching membership.
                    MembershipStatus(membershipActive, lifetime, membership?.expiresAt)
                    // Signed-out users get a login entry after the membership actions.
                    val accountEntry = if (accountState.account == null) {
                        IosEntry(
                            "登录购买",
                            "登录后才能创建支付宝订单",
                            icon = Icons.Outlined.AccountCircle,
                            clickTag = "membership-product-login",
                        ) {
                            graph.access.login(wall.id)
                        }
                    } else {
                        null
                    }
                    // Rows are added in a fixed order: restore, redeem, support (signed in only),
                    // then login (signed out only), so support and login never appear together.
                    IosGroup(
                        buildList {
                            fun row(entry: IosEntry) {
                                add(IosEntryComponent.Row(entry))
                            }
                            row(
                                IosEntry(
                                    "恢复购买",
                                    "刷新已绑定的会员状态",
                                    icon = Icons.Outlined.Refresh,
                                    clickTag = "membership-restore",
                                ) {
                                    // Restore asks the coordinator to refresh the membership bound
                                    // to the account for this wall.
                                    graph.access.restore(wall.id)
                                },
                            )
                            row(
                                IosEntry(
                                    "兑换会员",
                                    "使用赠送卡密",
                                    icon = Icons.Outlined.CardGiftcard,
                                    clickTag = "membership-redeem",
                                ) {
                                    graph.access.openRedemption(wall.id)
                                },
                            )
                            // This reads the account flow's current value directly rather than the
                            // collected accountState used elsewhere in the sheet.
                            if (graph.accounts.state.value.account != null) {
                                row(
                                    IosEntry(
                                        "反馈与客服",
                                        "提交反馈或复制微信客服号",
                                        icon = Icons.Outlined.Chat,
                                        clickTag = "membership-support",
                                    ) {
                                        support = true
                                    },
                                )
                            }
                            // The login entry built above is appended last, and only when it is
                            // not null.
                            accountEntry?.let(::row)
                        },
                    )
                }

                if (showRedemption) {
                    // The link to the purchase page disappears once a redemption succeeds or the
                    // membership is active, and only the field and result remain.
                    if (!justRedeemed && !membershipActive) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    IosPalette.secondary,
                                    RoundedCornerShape(12.dp),
                                )
                                .iosClick {
                                    clearInputFocus()
                                    // Focus is cleared first so the keyboard does not stay up over
                                    // the purchase page.
                                    graph.access.openPurchase(
                                        wall.id,
                                    )
                                }
                                .padding(16.dp)
                                .testTag("membership-product"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "我需要购买服务",
                                color = IosPalette.text,
                                style = iosText(16, FontWeight.SemiBold),
                                modifier = Modifier.weight(1f),
                            )
                            Icon(
                                Icons.Outlined.ChevronRight,
                                contentDescription = "前往购买",
                                modifier = Modifier.size(20.dp),
                                tint = IosPalette.placeholder,
                            )
                        }
                    }
                    // The field is locked while busy, after success or when already a member, so
                    // the code shown is the one that was sent.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("redeem-code"),
                        label = { Text("兑换码") },
                        placeholder = { Text("粘贴或输入兑换码") },
                        enabled = !busy && !membershipActive && !justRedeemed,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (!busy) redeem() },
                        ),
                    )
                } else if (showPurchase) {
                    // An existing order for this account takes precedence over the product card, so
                    // the user settles the earlier order before a new one can be created and does not
                    // pay twice.
                    // The purchase view shows one of three things, in this order: the pending order,
                    // the single product, or the retry prompt when there is no product.
                    if (pendingOrder != null) {
                        // Refresh and close go through the same refresh call, with close set to
                        // true for closing; resuming checkout also needs the catalog to be
                        // enabled.
                        PendingPayment(
                            pendingOrder,
                            busy = payment.busy,
                            enabled = payment.catalog?.enabled == true,
                            onRefresh = {
                                graph.payments.refresh()
                            },
                            onResume = {
                                graph.payments.resume(launchPayment)
                            },
                            onClose = { graph.payments.refresh(close = true) },
                        )
                    } else if (product != null) {
                        // Shown as a plain card with no selection border and no click, because the
                        // single product is paid for by the button further down.
                        ProductCard(product = product)
                    } else {
                        // Retrying reloads the whole payment state, which may bring back a product
                        // or a pending order.
                        CatalogUnavailable(
                            busy = payment.busy,
                            onRetry = { graph.payments.load() },
                        )
                    }
                } else if (wall.page == MembershipPage.PURCHASE) {
                    // Reached only on the PURCHASE page while the membership is active, so it
                    // lists benefits until the overview effect switches the page.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                IosPalette.secondary,
                                RoundedCornerShape(16.dp),
                            )
                            .padding(20.dp)
                            .testTag("product-benefits"),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            "保存你的书架",
                            color = IosPalette.text,
                            style = iosText(18, FontWeight.Bold),
                        )
                        Benefit(Icons.Outlined.CloudSync, "登录同步很快会解锁")
                        Benefit(Icons.Outlined.DevicesOther, "在已支持的设备之间同步")
                        Benefit(Icons.Outlined.Shield, "未来的高级权益会绑定到同一账号")
                    }
                } else {
                    // The overview reserves a different height depending on whether an account is
                    // signed in.
                    Spacer(
                        Modifier
                            .height(if (signedInAccount == null) 180.dp else 460.dp)
                            .testTag("membership-management-space"),
                    )
                }

                // Green marks a message that arrived with a fresh success, and red marks any other
                // message, such as a rejected code.
                redemptionMessage
                    ?.takeIf { showRedemption }
                    ?.let {
                        Text(
                            it,
                            color = if (justRedeemed) {
                                IosPalette.systemGreen
                            } else {
                                IosPalette.systemRed
                            },
                            style = iosText(13),
                            modifier = Modifier.testTag("redeem-message"),
                        )
                    }
                // Payment messages are filtered to the signed-in owner above and shown only on the
                // purchase form.
                paymentMessage
                    ?.takeIf { showPurchase }
                    ?.let {
                        Text(
                            it,
                            color = IosPalette.secondaryText,
                            style = iosText(13),
                            modifier = Modifier.testTag("payment-message"),
                        )
                    }

                if (showRedemption) {
                    // This is the same four-part guard as redeem(), so the button appears exactly
                    // when a submit would go through.
                    val redemptionReady = !busy &&
                        !membershipActive &&
                        code.isNotBlank() &&
                        !justRedeemed
                    // The submit button is shown only while a redemption can be sent.
                    AnimatedVisibility(redemptionReady) {
                        Button(
                            onClick = { redeem() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .testTag("redeem-submit"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = IosPalette.text,
                                contentColor = IosPalette.systemBackground,
                                disabledContainerColor = IosPalette.fill,
                                disabledContentColor = IosPalette.placeholder,
                            ),
                        ) {
                            Text(
                                "立即兑换",
                                color = Color.Unspecified,
                                style = iosText(16, FontWeight.SemiBold),
                            )
                        }
                    }
                } else if (showPurchase) {
                    // There is no button without a product, and none when the catalog is not
                    // enabled, because this when has no else branch.
                    when {
                        product == null -> Unit
                        // When priceMinor is null the label ends at the currency sign, because
                        // orEmpty turns the missing price into empty text.
                        payment.catalog?.enabled == true -> IosAction(
                            "使用支付宝支付 ¥${product.priceMinor?.let { formatCny(it) }.orEmpty()}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("membership-buy"),
                            enabled = !payment.busy,
                            onClick = {
                                graph.payments.pay(product, launchPayment)
                            },
                        )
                    }
                } else {
                    // Signed out, or with a non-empty catalog, this opens the purchase page;
                    // signed in with no products, it reloads the catalog instead.
                    TextButton(
                        onClick = {
                            if (
                                accountState.account == null ||
                                payment.catalog?.products?.isNotEmpty() == true
                            ) {
                                graph.access.openPurchase(wall.id)
                            } else {
                                graph.payments.load()
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.testTag("membership-product-retry"),
                    ) {
                        // The label is chosen by the same condition as the click, so the text
                        // always matches the action it performs.
                        Text(
                            if (
                                accountState.account == null ||
                                payment.catalog?.products?.isNotEmpty() == true
                            ) {
                                "我需要购买服务"
                            } else {
                                "查看购买选项"
                            },
                            color = IosPalette.secondaryText,
                            style = iosText(14),
                        )
                    }
                }

                // Terms and privacy links stay usable while an operation is busy.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .testTag("paywall-terms-row"),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        Icons.Outlined.Shield,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(16.dp),
                        tint = MembershipGold,
                    )
                    MembershipAgreement(
                        modifier = Modifier.testTag("product-terms"),
                        color = IosPalette.secondaryText,
                        style = iosText(12),
                        linkColor = IosPalette.systemBlue,
                        onTerms = {
                            runCatching {
                                // If openUri throws, runCatching catches and drops the failure, so
                                // a link with no handler leaves the sheet as it is.
                                uriHandler.openUri(MembershipPolicies.TERMS_URL)
                            }
                        },
                        onPrivacy = {
                            runCatching {
                                uriHandler.openUri(MembershipPolicies.PRIVACY_URL)
                            }
                        },
                    )
                }
                // The logout control and the redeem-again action need an account, so neither is
                // shown while signed out.
                if (signedInAccount != null) {
                    Text(
                        "退出账号",
                        modifier = Modifier
                            .fillMaxWidth()
                            .iosClick {
                                // Logout cannot be started while a redemption, payment or wall
                                // operation is busy. Opening the dialog always resets logoutAttempted so
                                // it shows Cancel first.
                                if (!busy) {
                                    logoutAttempted = false
                                    confirmLogout = true
                                }
                            }
                            .testTag("paywall-logout"),
                        textAlign = TextAlign.Center,
                        color = IosPalette.systemRed,
                        style = iosText(14),
                    )
                    // Even with an active membership this reopens the redemption page, which is
                    // the only way to enter another code from the overview.
                    IosAction(
                        "重新兑换 / 延期",
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("paywall-redeem-again"),
                        enabled = !busy,
                        onClick = {
                            graph.access.openRedemption(wall.id)
                        },
                    )
                }
            }
        }
    }

    // This is the sheet that is actually shown: the derived values and the State holders go to
    // MembershipSheetContent, whose content is followed by the terms row.
    IosSheet(onDismiss, true) {
        // The holders for code, support and both logout flags are passed rather than their values,
        // so the content reads and can write the same state that the effects and dialogs here use.
        val content = MembershipSheetContent(
            showRedemption, justRedeemed, showPurchase, onDismiss, graph, wall, scrollState, pendingOrder, product,
            busy, uriHandler, paymentMessage, launchPayment, focusManager, keyboardController,
            membershipActive, membership, lifetime, accountStateHolder, redemptionMessage, paymentState, supportState,
            codeState, context, redemptionState, logoutAttemptedState, confirmLogoutState,
        )
        // Content is called with content as the receiver, so it runs as part of this sheet's body.
        with(content) { Content() }
        // Terms and privacy links stay usable while an operation is busy.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .testTag("paywall-terms-row"),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Outlined.Shield,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(16.dp),
                tint = MembershipGold,
            )
            MembershipAgreement(
                modifier = Modifier.testTag("product-terms"),
                color = IosPalette.secondaryText,
                style = iosText(12),
                linkColor = IosPalette.systemBlue,
                onTerms = {
                    runCatching {
                        // Failures are swallowed as in the body above, so the links stay harmless
                        // when no handler is present.
                        uriHandler.openUri(MembershipPolicies.TERMS_URL)
                    }
                },
                onPrivacy = {
                    runCatching {
                        uriHandler.openUri(MembershipPolicies.PRIVACY_URL)
                    }
                },
            )
        }
    }

    // The support sheet is driven only by the support flag, and its close callback clears the flag
    // again.
    IosPresentation(if (support) Unit else null) { AccountSupportSheet { support = false } }

    // The logout confirmation is presented on top of the membership sheet while confirmLogout is
    // true.
    IosPresentation(if (confirmLogout) Unit else null) {
        // Tapping outside cannot close the panel while an operation runs, so the dialog stays up
        // until logout or redemption settles.
        IosPanel(
            onDismiss = { if (!busy) confirmLogout = false },
        ) {
            Text(
                "退出账号？",
                color = IosPalette.text,
                style = iosText(18, FontWeight.SemiBold),
            )
            Text(
                "将停止同步并清除本机已缓存的会员状态。",
                color = IosPalette.secondaryText,
                style = iosText(13),
            )
            IosAction(
                "退出账号",
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("paywall-logout-confirm"),
                enabled = !busy,
                onClick = {
                    if (!busy) {
                        // Set before calling logout so the next composition shows Done in place of
                        // Cancel, even if the logout is still in progress.
                        logoutAttempted = true
                        graph.access.logout(wall.id)
                    }
                },
            )
            if (logoutAttempted) {
                // Close only once the sign-out has actually taken effect.
                IosAction(
                    "完成",
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("paywall-logout-done"),
                    onClick = {
                        if (
                            graph.accounts.state.value.account == null &&
                            graph.purchase.membership.value == null
                        ) {
                            // Done checks the current account and membership values when tapped;
                            // if either is still present, the tap does nothing and the dialog
                            // stays open.
                            confirmLogout = false
                            // The wall is dismissed by its own id after the dialog flag is
                            // cleared.
                            graph.access.dismiss(wall.id)
                        }
                    },
                )
            } else {
                // Cancel is disabled while busy, matching the outside-tap rule above.
                IosAction(
                    "取消",
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("paywall-logout-cancel"),
                    enabled = !busy,
                    onClick = { confirmLogout = false },
                )
            }
        }
    }
}

@Composable
internal fun AccountSummary(phone: String?, onClick: (() -> Unit)?) {
    // With onClick null the row is not clickable and shows no chevron; with a null phone it shows
    // the sign-in texts instead of the account texts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(IosPalette.secondary, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.iosClick(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.PersonOutline,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = IosPalette.text,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The caller passes a masked phone, and this text shows it unchanged.
            Text(
                phone ?: "登录你的账号",
                color = IosPalette.text,
                style = iosText(16, FontWeight.SemiBold),
            )
            Text(
                if (phone == null) {
                    "登录后购买、兑换或恢复会员"
                } else {
                    "会员归属账号，重装换机可恢复"
                },
                color = IosPalette.placeholder,
                style = iosText(12),
            )
        }
        if (onClick != null) {
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = if (phone == null) "登录账号" else "管理账号",
                modifier = Modifier.size(20.dp),
                tint = IosPalette.placeholder,
            )
        }
    }
}

@Composable
internal fun MembershipStatus(active: Boolean, lifetime: Boolean, expiresAt: Long?) {
    // The caller already requires an active membership for lifetime, so a lifetime title never
    // appears with the refresh prompt.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MembershipGold.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .padding(20.dp)
            .testTag("membership-status"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Crown(Modifier.size(28.dp))
            Text(
                if (lifetime) {
                    "终身会员"
                } else {
                    "年度会员"
                },
                color = IosPalette.text,
                style = iosText(22, FontWeight.Bold),
            )
        }
        Text(
            when {
                // The cases are checked in order, so lifetime wins over the dated line, and an
                // inactive membership gets the refresh prompt.
                lifetime -> "终身有效 · 感谢支持 MMReader"
                active -> "有效期至 ${membershipDate(expiresAt)}"
                else -> "请刷新会员状态确认有效期"
            },
            color = IosPalette.text,
            style = iosText(14),
        )
    }
}

@Composable
internal fun membershipDate(seconds: Long?): String {
    // The app's language tag, not the device locale, decides the date format.
    val locale = Locale.forLanguageTag(LocalAppLanguage.current.tag)
    return seconds?.let {
        // The value is in seconds and is multiplied by 1,000 into the milliseconds Date expects;
        // for example, 1_700_000_000 becomes Date(1_700_000_000_000). A null value gives the
        // fallback text instead.
        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(it * 1_000))
    } ?: "以账号状态为准"
}

@Composable
internal fun ProductCard(product: MembershipProduct, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(IosPalette.secondary, RoundedCornerShape(12.dp))
            .then(
                if (selected) {
                    Modifier.border(1.5.dp, MembershipGold, RoundedCornerShape(12.dp))
                } else {
                    Modifier
                },
            )
            .then(if (onClick != null) Modifier.iosClick(onClick = onClick) else Modifier)
            .padding(16.dp)
            .testTag("paywall-product-${product.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                product.name,
                color = IosPalette.text,
                style = iosText(17, FontWeight.SemiBold),
            )
            if (product.description.isNotBlank()) {
                Text(
                    product.description,
                    color = IosPalette.placeholder,
                    style = iosText(12),
                )
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val original = product.originalPriceMinor
            val current = product.priceMinor
            // The crossed-out original price shows only when both prices are known and the
            // original is higher; for example, 3000 against 1800 shows both, while 1800 against
            // 1800 shows only the current price.
            if (original != null && current != null && original > current) {
                Text(
                    "原价 ¥${formatCny(original)}",
                    modifier = Modifier.testTag("product-original-price"),
                    color = IosPalette.placeholder,
                    style = iosText(13).copy(textDecoration = TextDecoration.LineThrough),
                )
                // The promotion label is nested under the discount check, so it is never shown
                // without a struck-through price.
                if (product.promotionLabel.isNotBlank()) {
                    Text(
                        product.promotionLabel,
                        modifier = Modifier.testTag("product-promotion"),
                        color = MembershipGold,
                        style = iosText(12),
                    )
                }
            }
            // With no current price the right column shows no price at all.
            current?.let {
                Text(
                    "¥${formatCny(it)}",
                    modifier = Modifier.testTag("product-price"),
                    color = IosPalette.text,
                    style = iosText(22, FontWeight.Bold),
                )
            }
        }
    }
}

@Composable
internal fun CatalogUnavailable(busy: Boolean, onRetry: () -> Unit) {
    // While loading it shows progress text and hides the retry button, so a second load cannot be
    // started from here.
    Text(
        if (busy) "正在获取会员价格…" else "暂时无法获取会员价格，请联网后重试。",
        modifier = Modifier.testTag("membership-catalog-unavailable"),
        color = IosPalette.placeholder,
        style = iosText(14),
    )
    if (!busy) {
        IosAction(
            "重新获取价格",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("membership-catalog-retry"),
            onClick = onRetry,
        )
    }
}

/**
 * Refresh and close depend only on busy; resume also needs enabled, which the caller sets from
 * whether the catalog is enabled.
 */
@Composable
internal fun PendingPayment(
    order: PaymentOrder,
    busy: Boolean,
    enabled: Boolean,
    onRefresh: () -> Unit,
    onResume: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(IosPalette.secondary, RoundedCornerShape(12.dp))
            .padding(16.dp)
            .testTag("payment-pending"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The order's own amount is shown, not the current product price, because the order may
        // predate a price change.
        Text(
            "待确认订单 · ¥${formatCny(order.amount)}",
            color = IosPalette.text,
            style = iosText(17, FontWeight.SemiBold),
        )
        Text("请先确认原订单状态，避免重复付款。", color = IosPalette.placeholder, style = iosText(13))
        IosAction(
            "查询支付结果",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("payment-refresh"),
            onClick = onRefresh,
            enabled = !busy,
        )
        // Resuming checkout is offered only for orders whose channel is exactly "ALIPAY"; other
        // channels can only be queried or closed.
        if (order.channel == "ALIPAY") {
            IosAction(
                "继续支付宝付款",
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("payment-resume"),
                onClick = onResume,
                enabled = !busy && enabled,
            )
        }
        IosAction(
            "关闭订单",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("payment-close"),
            onClick = onClose,
            enabled = !busy,
        )
    }
}

/**
 * Walks baseContext links until an Activity turns up; a context that is neither an Activity nor a
 * ContextWrapper ends the walk with null, and tailrec turns the recursion into a loop.
 */
private tailrec fun Context.activity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity()
        else -> null
    }

@Composable
internal fun Benefit(icon: ImageVector, title: String) {
    // Icon and text are centered on one row with fixed spacing.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = IosPalette.text)
        Text(title, color = IosPalette.text, style = iosText(14))
    }
}

@Composable
internal fun Crown(modifier: Modifier) {
    // Every point is a fraction of the canvas size, so the crown scales with the modifier; on a
    // 100 by 100 canvas the middle peak is at (50, 14) and the base runs from (80, 78) to (20,
    // 78).
    Canvas(modifier) {
        val crown = Path().apply {
            moveTo(size.width * 0.12f, size.height * 0.28f)
            lineTo(size.width * 0.32f, size.height * 0.44f)
            lineTo(size.width * 0.5f, size.height * 0.14f)
            lineTo(size.width * 0.68f, size.height * 0.44f)
            lineTo(size.width * 0.88f, size.height * 0.28f)
            lineTo(size.width * 0.8f, size.height * 0.78f)
            lineTo(size.width * 0.2f, size.height * 0.78f)
            // close() joins the base back to the first point, forming a seven-sided filled shape.
            close()
        }
        drawPath(crown, MembershipGold)
    }
}

/**
 * The redemption submit shared by the code field's Done action and the button. The IME Done
 * action can call this even while the submit button is disabled, so the guard is repeated here.
 */
internal fun redeem(
    busy: Boolean,
    active: Boolean,
    completed: Boolean,
    graph: AppGraph,
    wall: AccessWall,
    code: MutableState<String>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    accountState: State<AccountState>,
) {
    // The code and the account are read from their holders when this is called, so it sees the
    // latest values rather than ones captured earlier.
    if (!busy && !active && code.value.isNotBlank() && !completed) {
        focus.clearFocus()
        keyboard?.hide()
        if (accountState.value.account == null) {
            // A signed-out caller reopens the redemption flow for the wall instead of sending the
            // code.
            graph.access.openRedemption(wall.id)
        } else {
            graph.redemptions.redeem(code.value)
        }
    }
}

/** Where the membership terms and the privacy policy are published. */
object MembershipPolicies {
    const val TERMS_URL = "https://docs.example/terms"
    const val PRIVACY_URL = "https://docs.example/privacy"
}

/** One line of agreement text whose two document names are links. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MembershipAgreement(
    modifier: Modifier,
    color: Color,
    style: TextStyle,
    linkColor: Color,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // FlowRow wraps the four pieces onto further lines on narrow screens; only the two bracketed
    // titles are clickable, and each passes linkColor as its text color.
    FlowRow(modifier, verticalArrangement = Arrangement.Center) {
        Text("开通会员即表示你同意", color = color, style = style)
        // The modifier and color are given by position here, so linkColor becomes this Text's
        // color.
        Text("《用户协议》", Modifier.testTag("membership-terms").iosClick(onTerms), linkColor, style = style)
        Text("和", color = color, style = style)
        Text("《隐私政策》", Modifier.testTag("membership-privacy").iosClick(onPrivacy), linkColor, style = style)
    }
}
