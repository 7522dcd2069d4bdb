/*
 * Builds the shared Compose pieces of the account screens: a header row with an optional back
 * button and a close label, a full-width primary button with an optional gold membership style, a
 * pair of legal links that open a web sheet, and a customer-support panel. The legal links keep
 * the open document's key in remembered state and clear it when the sheet is dismissed. The
 * support panel reads telemetry from the application graph and logs a support event for each copy,
 * each launch attempt and each outcome. When an app cannot be opened, it copies the contact to the
 * clipboard instead.
 */
package com.tordelix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.TrackScreen
import com.tordelix.android.ui.sidebar.SidebarWebSheet

/**
 * Fill colour used by AccountPrimaryAction when membership is true, paired there with a near-black
 * label.
 */
val MembershipGold = Color(0xFFE8B649)

/**
 * Header row, 48dp tall. The back chevron is composed only when onBack is non-null, so screens
 * without a back step get the title flush at the start.
 */
@Composable
internal fun AccountNavigation(title: String, onDismiss: () -> Unit, onBack: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (onBack != null) {
            Box(
                Modifier.size(44.dp).iosClick(onBack),
                Alignment.CenterStart
            ) {
                Icon(Icons.Outlined.ChevronLeft, "返回", Modifier.size(28.dp), tint = IosPalette.text)
            }
        }
        // The title takes weight 1f, so it fills whatever width the back box and close label leave
        // and ellipsizes on one line rather than pushing the close label off the row.
        Text(
            title, Modifier.weight(1f), IosPalette.text,
            style = iosText(20, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // A fixed height of 44dp followed by wrapContentHeight centres the small label vertically
        // inside a 44dp tall tap area, so the touch target is larger than the text itself.
        Text(
            "关闭", Modifier.height(44.dp).wrapContentHeight().padding(horizontal = 8.dp).iosClick(onDismiss),
            IosPalette.placeholder, style = iosText(14)
        )
    }
}

/**
 * Full-width call-to-action. When enabled is false, both the fill and the label drop to 40% alpha
 * and clickable receives enabled = false, so taps are ignored.
 */
@Composable
internal fun AccountPrimaryAction(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    membership: Boolean = false,
    onClick: () -> Unit
) {
    val background = if (membership) MembershipGold else IosPalette.text
    val content = if (membership) Color(0xFF1A1A1A) else IosPalette.background
    // A remembered interaction source combined with indication = null gives the button no ripple
    // or press highlight.
    val source = remember { MutableInteractionSource() }
    // Modifier order matters here: clip comes before background so the fill is rounded, and
    // clickable comes before the vertical padding so the padded area also receives taps.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background.copy(alpha = if (enabled) 1f else 0.4f))
            .clickable(
                interactionSource = source, indication = null, enabled = enabled,
                role = Role.Button, onClick = onClick
            )
            .padding(vertical = 12.dp),
        Alignment.Center
    ) { Text(text, color = content.copy(alpha = if (enabled) 1f else 0.4f), style = iosText(16, FontWeight.SemiBold)) }
}

/**
 * Terms and privacy links shown side by side, each opening its document in a presented web sheet.
 */
@Composable
internal fun AccountLegalLinks() {
    // Holds the key of the open document, "terms" or "privacy", or null when none is open; tapping
    // a link writes its key.
    var document by remember { mutableStateOf<String?>(null) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top
    ) {
        Text(
            "用户协议",
            Modifier.height(44.dp).wrapContentHeight().iosClick { document = "terms" },
            IosPalette.placeholder,
            style = iosText(12)
        )
        // The separator gets the same 44dp height as the links so all three line up vertically; it
        // has no click handler.
        Text(
            "·", Modifier.height(44.dp).wrapContentHeight(), IosPalette.placeholder,
            style = iosText(12)
        )
        Text(
            "隐私政策",
            Modifier.height(44.dp).wrapContentHeight().iosClick { document = "privacy" },
            IosPalette.placeholder,
            style = iosText(12)
        )
    }
    // The current key is handed to IosPresentation, which passes it on to SidebarWebSheet; the
    // sheet's last callback resets the key to null.
    IosPresentation(document) { SidebarWebSheet(it, {}) { document = null } }
}

/**
 * Support panel offering a WeChat id and a Xiaohongshu profile. Each action records a telemetry
 * event and falls back to the clipboard when its app cannot be reached.
 */
@Composable
internal fun AccountSupportSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // telemetry is null when the application is not a TordeLixApplication. Every later track call
    // uses ?., so tracking is then skipped and the sheet still works.
    val telemetry = (context.applicationContext as? TordeLixApplication)?.graph?.telemetry
    if (telemetry != null) {
        TrackScreen(telemetry, "support", 60)
    }

    // Copies the WeChat id to the clipboard, optionally confirming with a toast.
    fun copy(notify: Boolean = true) {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("WeChat", "example_support"))
        // notify is false when the caller shows its own toast right after, so the user sees a
        // single message.
        if (notify) {
            ToastManager.show("微信号已复制")
        }
        // Every copy logs its own copy event. The WeChat open paths therefore record a copy event
        // as well as their open result.
        telemetry?.track(Event.SUPPORT, "channel" to "wechat", "action" to "copy", "result" to "success")
    }

    IosPanel(onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            Arrangement.spacedBy(16.dp),
            Alignment.Start
        ) {
            Text("联系客服", color = IosPalette.text, style = iosText(20, FontWeight.SemiBold))
            Text("微信：example_support", color = IosPalette.text, style = iosText(18))
            Text(
                "忘记密码、付款或兑换遇到问题，请准备账号 ID、支付宝交易订单号或原兑换记录，联系客服核实处理。请勿发送密码。",
                color = IosPalette.placeholder, style = iosText(14)
            )
            // Keyed on context and telemetry, remember keeps the same lambda across recompositions
            // while both stay equal, and builds a new one if either changes.
            val copyWechatId: () -> Unit = remember(context, telemetry) {
                { copy() }
            }
            AccountPrimaryAction("复制微信号", onClick = copyWechatId)
            val openWechat: () -> Unit = remember(context, telemetry, this) {
                {
                    // getLaunchIntentForPackage returns null when that package is not installed or
                    // has no launcher activity. That case records "unavailable", copies the id
                    // silently and explains both facts in one toast.
                    val launch = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
                    if (launch == null) {
                        telemetry?.track(Event.SUPPORT, "channel" to "wechat", "action" to "open", "result" to "unavailable")
                        copy(false)
                        ToastManager.show("尚未安装微信，微信号已复制")
                    } else runCatching {
                        // The id is copied before startActivity. If the launch throws, runCatching
                        // routes to the failure branch, which still has the id on the clipboard.
                        copy(false)
                        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onSuccess {
                        telemetry?.track(Event.SUPPORT, "channel" to "wechat", "action" to "open", "result" to "launched")
                        ToastManager.show("微信号已复制")
                    }.onFailure {
                        telemetry?.track(Event.SUPPORT, "channel" to "wechat", "action" to "open", "result" to "failure")
                        ToastManager.show("无法打开微信，请手动添加 example_support")
                    }
                }
            }
            IosAction("打开微信", modifier = Modifier.fillMaxWidth(), onClick = openWechat)
            Text("小红书：作者主页", color = IosPalette.text, style = iosText(18))
            Text("前往作者主页，私信联系或提供订单信息。", color = IosPalette.placeholder, style = iosText(14))
            val openXiaohongshu: () -> Unit = remember(context, telemetry, this) {
                {
                    // If startActivity throws for the ACTION_VIEW intent, for example
                    // ActivityNotFoundException when nothing handles the link, the failure branch
                    // copies the same profile URL so the user can paste it elsewhere.
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.xiaohongshu.com/user/profile/example-author")
                            )
                        )
                    }.onSuccess {
                        telemetry?.track(Event.SUPPORT, "channel" to "xiaohongshu", "action" to "open", "result" to "launched")
                    }.onFailure {
                        telemetry?.track(Event.SUPPORT, "channel" to "xiaohongshu", "action" to "open", "result" to "failure")
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                            ClipData.newPlainText(
                                "MMReader 小红书",
                                "https://www.xiaohongshu.com/user/profile/example-author"
                            )
                        )
                        ToastManager.show("无法打开小红书，作者主页链接已复制")
                    }
                }
            }
            IosAction("打开小红书", modifier = Modifier.fillMaxWidth().testTag("support-xiaohongshu"), onClick = openXiaohongshu)
            // The close label overrides the column's start alignment to sit centred, and uses the
            // same 44dp tap-height pattern as the header's close label.
            Text(
                "关闭", Modifier.align(Alignment.CenterHorizontally)
                    .height(44.dp).wrapContentHeight().iosClick(onDismiss), IosPalette.placeholder, style = iosText(14)
            )
        }
    }
}
