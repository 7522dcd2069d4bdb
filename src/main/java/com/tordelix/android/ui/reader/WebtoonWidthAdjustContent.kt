/*
 * Shows a draggable bar that sets the webtoon content width ratio. WebtoonWidthAdjustContent wires
 * the bar to reader state: a drag start sets widthDragging, each change writes a copied
 * ReaderConfig into config, and the drag end clears widthDragging, bumps widthRevision and passes
 * the final config with the comic id to model.config. WebtoonWidthAdjustBar draws the percentage
 * and the track and hands pointer input to WidthDragHandler, which reads the current ratio and
 * callbacks through State objects.
 */
package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.iosText
import kotlin.math.roundToInt

/**
 * Only the drag end reaches the model; intermediate changes touch the local config state alone, so
 * a whole drag calls model.config once.
 */
@Composable
internal fun AnimatedVisibilityScope.WebtoonWidthAdjustContent(
    foreground: Color,
    config: MutableState<ReaderConfig>,
    model: ReaderViewModel,
    comic: Comic,
    widthDragging: MutableState<Boolean>,
    widthRevision: MutableIntState,
) = WebtoonWidthAdjustBar(
    ratio = config.value.webtoonContentWidthRatio,
    foreground = foreground,
    onDragStart = { widthDragging.value = true },
    onChange = { ratio -> config.value = config.value.copy(webtoonContentWidthRatio = ratio) },
    onDragEnd = {
        widthDragging.value = false
        widthRevision.intValue = widthRevision.intValue + 1
        model.config(config.value, comic.id)
    },
)

/**
 * The webtoon width bar: a track whose filled part shows the content width [ratio], with the
 * percentage. Dragging across it changes the ratio through [WidthDragHandler], between 0.55 and 1.
 */
@Composable
internal fun WebtoonWidthAdjustBar(
    ratio: Float,
    foreground: Color,
    onDragStart: () -> Unit,
    onChange: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // Held in State so the remembered handler sees new ratios and lambdas after recomposition
    // without being recreated, which would restart the pointerInput keyed on it and cut off a drag
    // in progress.
    val currentRatio = rememberUpdatedState(ratio)
    val latestStart = rememberUpdatedState(onDragStart)
    val latestEnd = rememberUpdatedState(onDragEnd)
    val latestChange = rememberUpdatedState(onChange)
    val handler = remember { WidthDragHandler(currentRatio, latestStart, latestEnd, latestChange) }
    Column(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .pointerInput(handler) { with(handler) { invoke() } }
            .testTag("webtoon-width"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // For example, a ratio of 0.55 shows 55%, and 0.667 rounds to 67%.
        Text("${(ratio * 100).roundToInt()}%", color = foreground, style = iosText(12, FontWeight.SemiBold))
        Box(Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.Center) {
            // A dimmed full-width track lies under the filled part, whose width is ratio of the
            // row, so at 0.8 four fifths of the track are filled.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(foreground.copy(alpha = 0.3f)))
            Box(Modifier.fillMaxWidth(ratio).height(4.dp).clip(CircleShape).background(foreground))
        }
    }
}
