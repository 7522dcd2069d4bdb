/*
 * Builds the reader's bottom control panel as one column: an animated content area, a tab bar, and
 * a spacer that fills the navigation bar area. The shared settingArea state drives all of it. The
 * content area reads it to pick which tab body ReaderPanelTabContent shows, the icons read it to
 * set their opacity, and the two tab boxes write 0 or 1 into it. So one tap recomposes both the
 * content and the tab tints. Switching tabs cross-fades the old and new content while
 * SizeTransform animates the height change without clipping.
 */
package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.R
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.iosClick

/**
 * Bottom reader panel: tabs switch the content area above them. settingArea picks the tab, 0 for
 * reading progress and 1 for reading settings, and most other parameters pass straight to
 * ReaderPanelTabContent.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedVisibilityScope.ReaderSettingsPanel(
    paneSize: DpSize,
    background: Color,
    settingArea: MutableIntState,
    foreground: Color,
    config: MutableState<ReaderConfig>,
    model: ReaderViewModel,
    comic: Comic,
    autoPaging: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    siblings: List<Comic>,
    sourcePages: List<Page>,
    displayedUnits: List<ReaderUnit>,
    onComic: (String) -> Unit,
    bookCurrent: Int,
    bookUnits: List<IndexedValue<ReaderUnit>>,
    graph: AppGraph,
    jump: MutableState<Int?>,
    widthAdjust: MutableState<Boolean>,
    widthRevision: MutableIntState,
) {
    // The column has an empty click handler, so taps on the panel trigger no action of their own.
    // In the content area, Alignment.BottomCenter keeps the tab body anchored to its bottom edge,
    // next to the tab bar, while its height animates between tabs.
    Column(Modifier.fillMaxWidth().iosClick {}) {
        // Content height is capped at the pane height minus 200dp (but at least 72dp);
        // anything taller scrolls inside the panel.
        AnimatedContent(
            settingArea.intValue,
            Modifier.fillMaxWidth().heightIn(max = (paneSize.height - 200.dp).coerceAtLeast(72.dp))
                .verticalScroll(rememberScrollState()).testTag("reader-control-content"),
            transitionSpec = {
                (fadeIn(IosMotion.ease()) togetherWith fadeOut(IosMotion.ease()))
                    .using(SizeTransform(clip = false) { _, _ -> IosMotion.ease() })
            },
            contentAlignment = Alignment.BottomCenter,
            label = "readerSettings",
        ) { kind ->
            ReaderPanelTabContent(background, foreground, config, model, comic, autoPaging, controls, siblings, sourcePages, displayedUnits, onComic, bookCurrent, bookUnits, graph, jump, widthAdjust, widthRevision, kind)
        }
        // Fixed 44dp tab bar in the panel background color. Each of the two boxes has weight 1f,
        // so they split the width equally.
        Row(
            Modifier.fillMaxWidth().height(44.dp).background(background),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The remember key is the state object itself, so the same setter lambda is reused on
            // every recomposition unless a different MutableIntState is passed in. Tapping writes
            // 0, which AnimatedContent picks up as its new target.
            Box(
                Modifier.weight(1f).fillMaxHeight().iosClick(
                    remember(settingArea) { { settingArea.intValue = 0 } },
                ),
                contentAlignment = Alignment.Center,
            ) {
                // Full opacity marks the selected tab. For example, when settingArea is 1 this
                // icon is drawn at alpha 0.5. Any value other than 0 or 1 dims both icons.
                IosIcon(
                    R.drawable.ios_slider_setting_icon_white,
                    "阅读进度",
                    tint = foreground.copy(alpha = if (settingArea.intValue == 0) 1f else 0.5f),
                )
            }
            // Mirrors the first tab but writes 1, which shows the settings content.
            Box(
                Modifier.weight(1f).fillMaxHeight().iosClick(
                    remember(settingArea) { { settingArea.intValue = 1 } },
                ),
                contentAlignment = Alignment.Center,
            ) {
                // Drawn at alpha 1 only while settingArea is exactly 1.
                IosIcon(
                    R.drawable.ios_button_setting_icon_white,
                    "阅读设置",
                    tint = foreground.copy(alpha = if (settingArea.intValue == 1) 1f else 0.5f),
                )
            }
        }
        // Its height is the navigation bar inset even while the bars are hidden, so the panel's
        // height does not jump when they appear or disappear. It is painted with the same
        // background so the panel color reaches the bottom screen edge.
        Spacer(
            Modifier.fillMaxWidth()
                .windowInsetsBottomHeight(WindowInsets.navigationBarsIgnoringVisibility)
                .background(background),
        )
    }
}
