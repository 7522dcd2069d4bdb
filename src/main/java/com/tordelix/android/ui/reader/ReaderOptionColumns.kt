/*
 * Renders the two option columns of the reader settings panel inside a flow row. Each tap builds a
 * modified copy of the current ReaderConfig and hands it to onConfig. The only state it writes
 * itself is splitDialog, which it raises instead of turning horizontal page splitting on directly.
 * When stacked, both columns take the panel width less 32dp; otherwise the first is fixed at 116dp
 * and the second gets what is left after 164dp. The preset buttons at the bottom set orientation
 * and pageMode together, and their highlight is worked out from both fields rather than stored.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.tr

/**
 * Highlights read only from the config parameter, so they move only once the caller recomposes
 * with the config it received through onConfig.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReaderOptionColumns(
    stacked: Boolean,
    panelWidth: Dp,
    config: ReaderConfig,
    foreground: Color,
    button: Color,
    onConfig: (ReaderConfig) -> Unit,
    splitDialog: MutableState<Boolean>,
    onWebtoonWidth: () -> Unit
) {
    Column(
        modifier = Modifier.width(if (stacked) panelWidth - 32.dp else 116.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ReaderOption("点击全局下一页", config.allTapNext, foreground, button) { onConfig(config.copy(allTapNext = !config.allTapNext)) }
        ReaderOption("点击翻页动画", config.animated, foreground, button) { onConfig(config.copy(animated = !config.animated)) }
        // Immersive mode shows as on when showInfo is false, so the displayed state is the inverse
        // of the stored field; a tap still just flips showInfo.
        ReaderOption("沉浸模式", !config.showInfo, foreground, button) { onConfig(config.copy(showInfo = !config.showInfo)) }
        ReaderOption("自动补页", config.autoPages, foreground, button) { onConfig(config.copy(autoPages = !config.autoPages)) }
        // Turning splitting off applies at once, but turning it on only sets splitDialog to true
        // and leaves the config unchanged here.
        ReaderOption("自动拆分横页", config.autoSplitHorizontalPages, foreground, button) { if (config.autoSplitHorizontalPages) onConfig(config.copy(autoSplitHorizontalPages = false)) else splitDialog.value = true }
        // Any borderTrimMode other than "off" counts as on, and a tap from such a value writes
        // "off"; a tap from "off" always writes "auto".
        ReaderOption("智能去边", config.borderTrimMode != "off", foreground, button) { onConfig(config.copy(borderTrimMode = if (config.borderTrimMode == "off") "auto" else "off")) }
    }
    Column(
        modifier = Modifier.width(if (stacked) panelWidth - 32.dp else (panelWidth - 164.dp).coerceAtLeast(0.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The label swaps with the flag, so the same button both applies and cancels the global
        // setting.
        ReaderOption(if (config.applyToAll) "取消全局阅读配置" else "应用此阅读配置到全局", config.applyToAll, foreground, button) { onConfig(config.copy(applyToAll = !config.applyToAll)) }
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(8.dp)).background(button).border(2.dp, IosPalette.line, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The background codes are 0 for black, 1 for white and 2 for the black-to-white
            // gradient swatch; the selected swatch gets a 2dp border instead of 1dp.
            Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(Color.Black).border(if (config.background == 0) 2.dp else 1.dp, IosPalette.line, CircleShape).iosClick { onConfig(config.copy(background = 0)) })
            Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(Color.White).border(if (config.background == 1) 2.dp else 1.dp, IosPalette.line, CircleShape).iosClick { onConfig(config.copy(background = 1)) })
            Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(Brush.horizontalGradient(listOf(Color.Black, Color.White))).border(if (config.background == 2) 2.dp else 1.dp, IosPalette.line, CircleShape).iosClick { onConfig(config.copy(background = 2)) })
            Text(tr("背景颜色"), color = foreground, style = iosText(12, FontWeight.SemiBold), textAlign = TextAlign.End, modifier = Modifier.weight(1f))
        }
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(button).border(2.dp, IosPalette.line, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp)
        ) {
            Row(modifier = Modifier.height(44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(R.drawable.ios_reader_animation_curl, R.drawable.ios_reader_animation_slide, R.drawable.ios_reader_animation_scroll).forEachIndexed { index, icon ->
                    val mode = listOf(0, 2, 1)[index]
                    val label = listOf("仿真翻页", "滑动翻页", "连续滚动")[index]
                    // Unselected icons are drawn at half alpha of the foreground colour.
                    IosIcon(icon, label, Modifier.iosClick { onConfig(config.copy(pageMode = mode)) }, 24.dp, foreground.copy(alpha = if (config.pageMode == mode) 1f else 0.5f))
                }
                Text(tr("翻页动画"), color = foreground, style = iosText(12, FontWeight.SemiBold), textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
            Row(modifier = Modifier.height(44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(R.drawable.ios_reader_orientation_l_t_r, R.drawable.ios_reader_orientation_r_t_l, R.drawable.ios_reader_orientation_t_t_b).forEachIndexed { index, icon ->
                    val label = listOf("从左到右", "从右到左", "从上到下")[index]
                    // Unlike pageMode, orientation stores the icon index itself, so the order of
                    // this drawable list fixes the stored values.
                    IosIcon(icon, label, Modifier.iosClick { onConfig(config.copy(orientation = index)) }, 24.dp, foreground.copy(alpha = if (config.orientation == index) 1f else 0.5f))
                }
                Text(tr("阅读方向"), color = foreground, style = iosText(12, FontWeight.SemiBold), textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
            Row(modifier = Modifier.height(44.dp).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("日漫", "漫画", "条漫").forEachIndexed { index, title ->
                    val selected = when (index) {
                        // For example, orientation 1 with pageMode 0 or 2 highlights the first
                        // preset, while orientation 2 with pageMode 0 highlights none of the
                        // three.
                        0 -> config.orientation == 1 && config.pageMode != 1
                        1 -> config.orientation == 0 && config.pageMode != 1
                        else -> config.orientation == 2 && config.pageMode == 1
                    }
                    // Only the third preset receives onWebtoonWidth as an extra action; the other
                    // two pass null.
                    ReaderOption(title, selected, foreground, button, Modifier.weight(1f), if (index == 2) onWebtoonWidth else null) {
                        val orientation = listOf(1, 0, 2)[index]
                        // The webtoon preset forces continuous scrolling; the others leave scrolling for a paged mode.
                        val pageMode = if (index == 2) 1 else if (config.pageMode == 1) 0 else config.pageMode
                        // For example, from pageMode 1 and orientation 2, tapping the first preset
                        // writes orientation 1 and pageMode 0; from pageMode 2, tapping the second
                        // keeps pageMode 2 and writes orientation 0.
                        onConfig(config.copy(pageMode = pageMode, orientation = orientation))
                    }
                }
            }
        }
    }
}
