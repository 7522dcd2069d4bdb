/*
 * Compose UI that links the app's telemetry object to the screen. TrackScreen reports which screen
 * is showing, keyed by an owner object that belongs to one call site. TelemetryConsentHost shows a
 * consent panel until a decision exists. TelemetrySettingsSheet lets the user switch analytics and
 * diagnostics separately. All consent writes go through setConsent(analytics, diagnostics).
 * Consent is collected as lifecycle-aware state, so the UI recomposes when it changes.
 */
package com.tordelix.android.telemetry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tordelix.android.app.AppGraph
import com.tordelix.android.ui.AccountLegalLinks
import com.tordelix.android.ui.AccountNavigation
import com.tordelix.android.ui.AccountPrimaryAction
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.LocalPresentation
import com.tordelix.android.ui.iosText

@Composable
fun TrackScreen(
    telemetry: AppTelemetry,
    name: String,
    priority: Int = 0,
    enabled: Boolean = true
) {
    // Nothing is reported when enabled is false or an enclosing presentation is not visible; with
    // no enclosing presentation the screen counts as visible.
    val visible = enabled && (LocalPresentation.current?.visible ?: true)
    // This identity stays the same across recompositions, so telemetry can tell this call site's
    // entry apart from other TrackScreen calls, and clearing touches only this one.
    val owner = remember { Any() }
    // The effect restarts whenever a key changes, and the old effect's onDispose runs first. For
    // example, when visible goes from true to false the entry is cleared and nothing new is
    // reported.
    DisposableEffect(telemetry, name, priority, visible) {
        if (visible) {
            telemetry.screen(owner, name, priority)
        }
        // Runs both on a key change and when the composable leaves composition, passing a null
        // name for this owner.
        onDispose { telemetry.screen(owner, null) }
    }
}

@Composable
fun TelemetryConsentHost(graph: AppGraph, eligible: Boolean) {
    val consent by graph.telemetry.consent.collectAsStateWithLifecycle()
    // The panel appears only when all three hold: the caller marks it eligible, telemetry is
    // configured, and consent is not yet decided. Passing null hides it again once consent.decided
    // turns true.
    IosPresentation(if (eligible && graph.telemetry.configured && !consent.decided) Unit else null) {
        // Remembered per graph so the same lambda survives recomposition. A single answer sets
        // analytics and diagnostics to the same value, so allowing gives (true, true) and
        // declining gives (false, false).
        val decide = remember(graph) {
            { allowed: Boolean -> graph.telemetry.setConsent(allowed, allowed) }
        }
        TelemetryConsentPanel(decide)
    }
}

@Composable
fun TelemetryConsentPanel(onDecision: (Boolean) -> Unit) {
    // Dismissing the panel counts as a decline, the same as the "暂不" button.
    IosPanel(onDismiss = { onDecision(false) }) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("帮助改进 MMReader", color = IosPalette.text, style = iosText(22, FontWeight.SemiBold))
            Text(
                "是否允许通过 Google Analytics 和 Firebase Crashlytics 发送使用统计与崩溃诊断？数据用于改善导入、网盘下载、阅读和兑换体验。",
                color = IosPalette.text,
                style = iosText(14)
            )
            Text(
                "不主动上传手机号、密码、兑换码、漫画名称或内容、搜索词、文件路径和网盘凭据。不使用广告标识符，也不关联你的会员账号。诊断可能包含系统与应用堆栈信息。",
                color = IosPalette.placeholder,
                style = iosText(13)
            )
            Text(
                "拒绝不影响阅读或会员功能，可在侧栏「使用与诊断」分别调整。",
                color = IosPalette.placeholder,
                style = iosText(13)
            )
            AccountPrimaryAction(
                "允许统计与诊断",
                Modifier.testTag("telemetry-allow")
            ) { onDecision(true) }
            IosAction(
                "暂不",
                modifier = Modifier.fillMaxWidth().testTag("telemetry-decline")
            ) { onDecision(false) }
            AccountLegalLinks()
        }
    }
}

@Composable
fun TelemetrySettingsSheet(
    graph: AppGraph,
    onDismiss: () -> Unit
) {
    val consent by graph.telemetry.consent.collectAsStateWithLifecycle()
    // Reports this sheet under priority 70 for as long as it stays composed and visible.
    TrackScreen(graph.telemetry, "telemetry", priority = 70)
    IosSheet(onDismiss = onDismiss) {
        AccountNavigation("使用与诊断", onDismiss)
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text("由你决定是否分享数据", color = IosPalette.text, style = iosText(22, FontWeight.SemiBold))
            Text(
                "使用 Google Analytics 了解功能使用情况，使用 Firebase Crashlytics 定位崩溃。关闭不会影响漫画、网盘或会员。",
                color = IosPalette.placeholder,
                style = iosText(14)
            )
            // Each toggle flips one flag from the current consent snapshot and passes the other
            // flag through unchanged, so the two settings never affect each other.
            IosAction(
                text = "使用统计：${if (consent.analytics) "已开启" else "已关闭"}",
                modifier = Modifier.fillMaxWidth().testTag("telemetry-analytics")
            ) { graph.telemetry.setConsent(!consent.analytics, consent.diagnostics) }
            IosAction(
                text = "崩溃诊断：${if (consent.diagnostics) "已开启" else "已关闭"}",
                modifier = Modifier.fillMaxWidth().testTag("telemetry-diagnostics")
            ) { graph.telemetry.setConsent(consent.analytics, !consent.diagnostics) }
            Text(
                "统计只包含操作类型、结果、耗时和粗粒度设备信息。不会主动发送书名、漫画内容、搜索词、手机号、密码、兑换码、网盘地址或访问凭据。崩溃诊断包含应用与系统堆栈信息。",
                color = IosPalette.placeholder,
                style = iosText(13)
            )
            Text(
                "关闭统计会停止后续收集并重置本机 Analytics 数据；关闭诊断会停止后续自动上传并删除待上传报告。已经上传的数据不会由此自动删除。数据由 Google/Firebase 处理，详见其隐私说明。",
                color = IosPalette.placeholder,
                style = iosText(13)
            )
            // Shown only in builds where telemetry is not configured; the toggles above still call
            // setConsent there.
            if (!graph.telemetry.configured) {
                Text(
                    "当前测试构建不向 Firebase 上传数据，开关仅保存在本机。",
                    color = IosPalette.placeholder,
                    style = iosText(13)
                )
            }
            AccountLegalLinks()
        }
    }
}
