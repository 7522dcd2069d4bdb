/*
 * Draws the reader's bottom control panel: a column that fades in over the page, holding a
 * wrapping row of option columns and an auto-paging slider, plus a dialog for the direction of
 * split pages. ReaderButtons owns the dialog flag and shares it with ReaderOptionColumns and
 * SplitDirectionOptions, which can open or clear it. The slider reports changes through onConfig
 * as a copy of the incoming config. ReaderOption is the shared tile whose marker bar and label dim
 * when unselected. ReaderSlider keeps a local float that resets whenever the caller's value
 * changes, and hands it with the newest onChange to ReaderSliderTrackContent.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.LocalAppLanguage
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosCombinedClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * The opt-in is needed for FlowRow. The caller owns config and the auto-paging flag; this
 * composable only reports changes through onConfig, onAutoPaging and onWebtoonWidth.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReaderButtons(
    config: ReaderConfig,
    background: Color,
    foreground: Color,
    autoPaging: Boolean,
    onConfig: (ReaderConfig) -> Unit,
    onAutoPaging: () -> Unit,
    onWebtoonWidth: () -> Unit = {},
) {
    // The dark button fill is used only when the background is exactly Color.Black; any other
    // background, even a dark one, gets the light gray.
    val button = Color(if (background == Color.Black) 0xFF1A1A1A else 0xFFEFEFEF)

    // The split-dialog flag is kept across recompositions and is shared with the option columns
    // and the dialog panel.
    val splitDialog = remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.BottomCenter) {
        // The width is capped at 640dp, and the outer box keeps it at the bottom center, so a
        // 900dp screen gives a 640dp panel while a 320dp screen keeps 320dp.
        val contentWidth = minOf(maxWidth, 640.dp)
        // A narrow width or a large font scale stacks the option columns.
        val narrow = contentWidth < 360.dp || LocalDensity.current.fontScale > 1.3f

        // The gradient runs from fully transparent at the top to the solid background at the
        // bottom, so the page behind fades under the controls.
        Column(
            Modifier
                .width(contentWidth)
                .background(Brush.verticalGradient(listOf(background.copy(alpha = 0f), background))),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When the option columns don't fit side by side, they wrap onto new lines, with 16dp
            // between items and 8dp between lines.
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This gets the same dialog flag, so an option here can open the split-direction
                // dialog.
                ReaderOptionColumns(
                    stacked = narrow,
                    panelWidth = contentWidth,
                    config = config,
                    foreground = foreground,
                    button = button,
                    onConfig = onConfig,
                    splitDialog = splitDialog,
                    onWebtoonWidth = onWebtoonWidth,
                )
            }

            // The slider starts at 0, so it gets the interval less one second.
            ReaderSlider(
                value = config.autoPagingDuration - 1f,
                max = 59f,
                left = "1s",
                right = "60s",
                rtl = false,
                background = background,
                foreground = foreground,
                onChange = { onConfig(config.copy(autoPagingDuration = it + 1f)) },
                thumbIcon = if (autoPaging) R.drawable.ios_pause else R.drawable.ios_play,
                onThumb = onAutoPaging,
            )
        }
    }

    // The dialog that picks the direction of split pages.
    IosPresentation(if (splitDialog.value) Unit else null) {
        // Dismissing the panel clears the flag, so null goes to IosPresentation again on the next
        // composition.
        IosPanel({ splitDialog.value = false }) {
            // The panel gets the dialog flag, which it clears when a direction is picked.
            SplitDirectionOptions(onConfig, config, splitDialog)
        }
    }
}

/**
 * The combined click is attached only when a long-click handler is given, so plain options keep a
 * single-click modifier.
 */
@Composable
internal fun ReaderOption(
    title: String,
    selected: Boolean,
    foreground: Color,
    background: Color,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Clip comes before background and border, so both follow the 8dp rounded corners. Padding
    // comes last, so it sits inside the clickable area.
    Row(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .border(2.dp, IosPalette.line, RoundedCornerShape(8.dp))
            .then(
                if (onLongClick == null) Modifier.iosClick(onClick)
                else Modifier.iosCombinedClick(onClick, onLongClick)
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The marker bar is fully opaque when selected and 30% otherwise; the label below uses the
        // same alpha.
        Box(
            Modifier
                .width(4.dp)
                .height(16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(foreground.copy(alpha = if (selected) 1f else .3f)),
        )
        // The title is passed through tr before display, is right-aligned, takes the width left
        // after the bar, and wraps to at most two lines.
        Text(
            tr(title),
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = foreground.copy(alpha = if (selected) 1f else .3f),
            textAlign = TextAlign.End,
            maxLines = 2,
            style = iosText(12, FontWeight.SemiBold),
        )
    }
}

/**
 * The value runs from 0 to max. When rtl is true, the end labels swap sides.
 */
@Composable
fun ReaderSlider(
    value: Float,
    max: Float,
    left: String,
    right: String,
    rtl: Boolean,
    background: Color,
    foreground: Color,
    onChange: (Float) -> Unit,
    thumbIcon: Int? = null,
    onThumb: () -> Unit = {},
) {
    val language = LocalAppLanguage.current
    // rememberUpdatedState lets the track content always call the newest onChange, even if it
    // captured the state object earlier.
    val latestChange = rememberUpdatedState(onChange)
    // This is keyed on value, so a new value from the caller replaces whatever the local state
    // held. For example, a 10s interval in ReaderButtons arrives here as 9f.
    val slider = remember(value) { mutableFloatStateOf(value) }

    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(background),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The label box is at least 44dp wide. With rtl true, the right label is drawn on this
        // side instead.
        Box(Modifier.widthIn(min = 44.dp).height(44.dp).padding(horizontal = 4.dp), Alignment.Center) {
            Text(if (rtl) right else left, color = foreground, maxLines = 1, style = iosText(12, FontWeight.SemiBold))
        }
        // The track takes all width left between the two label boxes at 32dp height, and
        // BoxWithConstraints exposes that width to the track content.
        BoxWithConstraints(Modifier.weight(1f).height(32.dp)) {
            ReaderSliderTrackContent(
                max,
                language,
                thumbIcon,
                slider,
                latestChange,
                rtl,
                background,
                onThumb,
                foreground,
            )
        }
        // This mirrors the left box: it shows the left label when rtl is true, otherwise the right
        // one.
        Box(Modifier.widthIn(min = 44.dp).height(44.dp).padding(horizontal = 4.dp), Alignment.Center) {
            Text(if (rtl) left else right, color = foreground, maxLines = 1, style = iosText(12, FontWeight.SemiBold))
        }
    }
}
