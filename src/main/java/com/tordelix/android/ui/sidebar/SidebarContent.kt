/*
 * Builds the side drawer: a scrollable list of entries that open sheets, change settings or start
 * cache and update actions, above a footer of social and legal links. SidebarContent gets its
 * SidebarViewModel, and reads that model's state and the language setting from AppGraph. Taps set
 * a saveable route string, and IosPresentation maps that route to one sheet, where null means no
 * sheet. When state.clearCount rises above the last count seen, an effect shows one toast. The
 * cache size is refreshed each time the drawer becomes presented.
 */
package com.tordelix.android.ui.sidebar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tordelix.android.BuildConfig
import com.tordelix.android.R
import com.tordelix.android.app.AppGraph
import com.tordelix.android.app.factory
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.telemetry.TelemetrySettingsSheet
import com.tordelix.android.telemetry.TrackScreen
import com.tordelix.android.ui.IosBottomConfirmation
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

@Composable
fun SidebarContent(graph: AppGraph, modifier: Modifier = Modifier, isPresented: Boolean = true, onMembership: () -> Unit) {
    val context = LocalContext.current
    // The fixed key "sidebar" makes the owner hand back the same model on every recomposition, so
    // the factory builds SidebarViewModel with graph only once per owner.
    val model: SidebarViewModel = viewModel(key = "sidebar", factory = factory { SidebarViewModel(graph) })
    // The State object is kept, not just its value, because UpdateSheetContent takes the holder
    // itself while the rest of this function reads the delegated value.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val language by graph.settings.language.collectAsStateWithLifecycle()
    // Null means no sheet is open; rememberSaveable keeps the open sheet across activity
    // recreation.
    var route by rememberSaveable { mutableStateOf<String?>(null) }
    // Only clears that finish after the first composition produce a toast
    var observedClear by remember { mutableIntStateOf(state.clearCount) }
    val telemetry = graph.telemetry
    TrackScreen(telemetry, "sidebar", 20, isPresented)
    // Runs again whenever isPresented changes, and refreshes only when it turns true, so the size
    // shown is the one measured on each opening.
    LaunchedEffect(isPresented) { if (isPresented) model.refreshCache() }
    // observedClear uses plain remember, so after recreation it starts again at the current count
    // and an old clear does not toast twice. For example, with observed 3, a new clear raising
    // clearCount to 4 shows one toast and sets observed to 4; a rerun with 4 shows nothing.
    LaunchedEffect(state.clearCount) {
        if (state.clearCount > observedClear) {
            observedClear = state.clearCount
            // A non-null cacheError turns the toast into an error that carries that message;
            // otherwise the fixed success text is shown.
            ToastManager.show(state.cacheError ?: "缓存已清理", if (state.cacheError == null) ToastKind.SUCCESS else ToastKind.ERROR)
        }
    }

    Column(
        modifier = modifier.statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description leaves the header icon out of accessibility.
        IosIcon(R.drawable.ios_menu, null, Modifier.padding(top = 32.dp), 101.dp)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 40.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SidebarItem("Pro+", onMembership) {}
            SidebarItem("问题反馈", { route = "feedback" }) {}
            SidebarItem("实验室", { route = "lab" }) {}
            SidebarItem("使用与诊断", { route = "telemetry" }) {}
            // A null onClick makes the row itself inert; only the language labels inside it react
            // to taps.
            SidebarItem("语言切换", null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each language gets one radio-style label, and the one equal to the current
                    // setting is drawn in the text colour. A tap writes the setting, and the new
                    // value comes back through the language flow.
                    for (option in AppLanguage.entries) {
                        Text(
                            option.shortName,
                            Modifier.semantics {
                                contentDescription = option.displayName
                                selected = language == option
                                role = Role.RadioButton
                            }.iosClick { graph.settings.setLanguage(option) },
                            if (language == option) IosPalette.text else IosPalette.placeholder,
                            style = iosText(12),
                        )
                    }
                }
            }
            // The route is set before the check starts, so the sheet opens at once and can show
            // the checking state.
            SidebarItem("检查更新", { route = "update"; model.checkUpdate() }) {
                Box(contentAlignment = Alignment.TopStart) {
                    Text("V 0.1.40-alipay-sandbox", color = IosPalette.text, style = iosText(11))
                    // Badge when the published release is newer than this build
                    if ((state.release?.code ?: 0L) > BuildConfig.VERSION_CODE) Box(Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-4).dp).size(6.dp).background(Color(0xFFE19393), RoundedCornerShape(3.dp)))
                }
            }
            SidebarItem("清理缓存", { model.clearCache() }) {
                // Shows the in-progress text while clearing, else the byte count formatted by the
                // platform for the current locale.
                Text(if (state.clearing) tr("清理中...") else Formatter.formatFileSize(context, state.cacheBytes), color = IosPalette.text, style = iosText(11))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            IosIcon(R.drawable.ios_we_chat, tr("微信"), Modifier.iosClick { copyWeChatAndOpen(context) }, 34.dp)
            IosIcon(R.drawable.ios_red_note, tr("小红书"), Modifier.iosClick { openUrl(context, "https://social.example/user/profile/demo") }, 34.dp)
        }
        Spacer(Modifier.height(28.dp))
        Text(tr("关于我们"), Modifier.iosClick { route = "about" }, IosPalette.placeholder, style = iosText(12))
        Row(Modifier.padding(top = 12.dp, bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Text(tr("隐私政策"), Modifier.iosClick { route = "privacy" }, IosPalette.placeholder, style = iosText(12))
            Text("·", color = IosPalette.placeholder, style = iosText(12))
            Text(tr("用户协议"), Modifier.iosClick { route = "terms" }, IosPalette.placeholder, style = iosText(12))
        }
    }
    IosPresentation(route) { shown ->
        val name = when (shown) { "about", "privacy", "terms" -> shown; "feedback", "lab", "telemetry" -> shown; else -> "sidebar" }
        TrackScreen(graph.telemetry, name, 25)
        when (shown) {
            // A fetched release that is not newer gets the short confirmation; the update sheet
            // covers the rest: unconfigured, checking, error and a newer release.
            "update" -> IosSheet({ route = null }) {
                if (graph.updates.configured && !state.checking && state.updateError == null && state.release?.let { it.code <= BuildConfig.VERSION_CODE } == true) {
                    Text(tr("当前已经是最新版本的"), Modifier.padding(horizontal = 24.dp), IosPalette.placeholder, style = iosText(14))
                    IosBottomConfirmation(tr("已经是最新版本"), { route = null }, { route = null }, "确认")
                } else UpdateSheetContent(graph, model, context, stateHolder, ::openUrl)
            }
            "feedback" -> FeedbackSheet(graph) { route = null }
            "lab" -> LabSheet(graph) { route = null }
            "telemetry" -> TelemetrySettingsSheet(graph) { route = null }
            "licenses" -> LicensesSheet { route = null }
            "privacy", "about", "terms" -> SidebarWebSheet(shown, { route = "licenses" }) { route = null }
        }
    }
}

/**
 * A null onClick gives a row that neither merges its children's semantics nor reacts to taps. For
 * example, "Pro+" is drawn as a large "P" followed by a smaller "ro+"; the title is localized
 * first, and an empty title gives two empty texts.
 */
@Composable private fun SidebarItem(title: String, onClick: (() -> Unit)?, detail: @Composable () -> Unit) {
    val localized = tr(title)
    // Merging descendants only when clickable turns the whole row into one accessible node
    // labelled with the localized title.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).semantics(onClick != null) { contentDescription = localized }.then(if (onClick != null) Modifier.iosClick(onClick) else Modifier), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                Text(localized.take(1), color = IosPalette.text, style = iosText(20, FontWeight.SemiBold))
                Text(localized.drop(1), Modifier.weight(1f).padding(start = 2.dp, bottom = 2.dp), IosPalette.text, style = iosText(14))
            }
            // Trailing content such as the version, size or language labels sits at the row's
            // bottom edge next to the title.
            detail()
        }
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(thickness = 0.5.dp, color = IosPalette.line)
    }
}

/**
 * Shows a single toggle for volume-key page turning, bound to the setting's flow. A tap writes the
 * opposite value, and the redraw comes from the flow, not from local state.
 */
@Composable private fun LabSheet(graph: AppGraph, onDismiss: () -> Unit) {
    val volume by graph.settings.volumePageTurn.collectAsStateWithLifecycle()
    IosPanel(onDismiss) {
        Column(Modifier.fillMaxWidth().background(IosPalette.theme).padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Text(tr("实验性功能可能异常，出问题请关闭"), Modifier.fillMaxWidth(), IosPalette.placeholder, textAlign = TextAlign.Center, style = iosText(12))
            // semantics(false) keeps the label text as its own node and marks the row as a switch
            // whose On/Off state follows the setting.
            Row(Modifier.width(116.dp).height(44.dp).background(IosPalette.secondary, RoundedCornerShape(8.dp)).border(2.dp, IosPalette.line, RoundedCornerShape(8.dp)).semantics(false) { contentDescription = "volume-page-turn"; role = Role.Switch; toggleableState = if (volume) ToggleableState.On else ToggleableState.Off }.iosClick { graph.settings.setVolumePageTurn(!volume) }.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The bar and label drop to 30% alpha when the setting is off, which is the only
                // visual sign of its state.
                Box(Modifier.width(4.dp).height(16.dp).background(IosPalette.text.copy(alpha = if (volume) 1f else 0.3f), RoundedCornerShape(2.dp)))
                Spacer(Modifier.weight(1f))
                Text(tr("音量键翻页"), color = IosPalette.text.copy(alpha = if (volume) 1f else 0.3f), style = iosText(12, FontWeight.SemiBold))
            }
        }
    }
}

/**
 * Any exception from starting the view intent, including there being no app to handle it, becomes
 * an error toast instead of a crash.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        ToastManager.show("请先安装可用的浏览器", ToastKind.ERROR)
    }
}
/**
 * Copies the account name to the clipboard if the service is available, then opens the chat app
 * only when it is installed and has a launch intent. runCatching swallows launch failures, and the
 * confirmation toast is shown in every case, even if nothing opened.
 */
private fun copyWeChatAndOpen(context: Context) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText("WeChat", "SampleUser42"))
    context.packageManager.getLaunchIntentForPackage("com.tencent.mm")?.let { runCatching { context.startActivity(it) } }
    ToastManager.show("微信号已复制：SampleUser42，前往微信粘贴添加好友")
}
