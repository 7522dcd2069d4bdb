/*
 * Draws a pill-shaped slider from three stacked boxes: a full-size track that takes drag, tap and
 * accessibility input, a fill bar, and a 32dp round thumb. Each input writes a value into the
 * shared slider state and passes it to the current change callback. Every composition then works
 * out the thumb offset and fill width from that state. With rtl, zero sits at the right edge.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.iosClick
import kotlin.math.roundToInt

@Composable
internal fun BoxWithConstraintsScope.ReaderSliderTrackContent(
    max: Float,
    language: AppLanguage,
    thumbIcon: Int?,
    slider: MutableFloatState,
    latestChange: State<(Float) -> Unit>,
    rtl: Boolean,
    background: Color,
    onThumb: () -> Unit,
    foreground: Color,
) {
    val trackWidth = constraints.maxWidth.toFloat()
    val density = LocalDensity.current
    val thumbPx = with(density) { 32.dp.toPx() }
    // This is the thumb's travel range in pixels; the floor of 1 keeps move from dividing by zero
    // when the track is no wider than the thumb.
    val available = (trackWidth - thumbPx).coerceAtLeast(1f)
    val fraction = (slider.floatValue / max).coerceIn(0f, 1f)
    // Mirrors the offset for rtl; for example, a fraction of 0.25 places the thumb 75% of the
    // travel from the left.
    val logicalFraction = if (rtl) 1f - fraction else fraction
    val thumbOffset = with(density) { (logicalFraction * available).toDp() }
    // The fill reaches the thumb's far edge and uses the unmirrored fraction because the bar is
    // end-aligned in rtl; a travel of 300px, a fraction of 0.5 and a 96px thumb give 246px.
    val fillWidth = with(density) { (available * fraction + thumbPx).toDp() }

    // Maps a horizontal pointer position on the track to a whole slider value.
    fun move(x: Float) {
        // Subtracting half the thumb centers it under the finger: a travel of 300, a thumb of 96
        // and an x of 198 give 0.5, which with a max of 10 stores 5.
        val position = ((x - thumbPx / 2) / available).coerceIn(0f, 1f)
        slider.floatValue = ((if (rtl) 1f - position else position) * max).roundToInt().toFloat()
        // The callback is read through State so that gesture handlers keyed only on geometry still
        // reach the newest callback.
        latestChange.value(slider.floatValue)
    }

    Box(
        Modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(Color(0x80E8E6E1))
            .semantics {
                contentDescription = language.text(if (thumbIcon == null) "阅读进度滑块" else "自动翻页间隔")
                progressBarRangeInfo = ProgressBarRangeInfo(slider.floatValue, 0f..max)
                setProgress {
                    // Accessibility input is clamped to 0..max but not rounded, unlike values set
                    // by move.
                    slider.floatValue = it.coerceIn(0f, max)
                    latestChange.value(slider.floatValue)
                    true
                }
            }
            .pointerInput(rtl, max, available) {
                detectDragGestures(
                    onDrag = { change, _ ->
                        change.consume()
                        move(change.position.x)
                    },
                )
            }
            .pointerInput(rtl, max, available) {
                detectTapGestures { offset ->
                    move(offset.x)
                }
            },
    )
    Box(
        modifier = Modifier
            .align(if (rtl) Alignment.CenterEnd else Alignment.CenterStart)
            .width(fillWidth)
            .height(32.dp)
            .clip(CircleShape)
            .background(if (background == Color.Black) Color(0xFF3F3F3F) else Color(0xFFE8E6E1)),
    )
    // The thumb is clickable, calling onThumb, only when an icon is supplied.
    Box(
        modifier = Modifier
            .offset(x = thumbOffset)
            .size(32.dp)
            .clip(CircleShape)
            .background(if (background == Color.Black) Color(0xFF1A1A1A) else Color(0xFFF6F7FA))
            .then(if (thumbIcon == null) Modifier else Modifier.iosClick(onClick = onThumb)),
        contentAlignment = Alignment.Center,
    ) {
        if (thumbIcon != null) {
            IosIcon(
                thumbIcon,
                if (thumbIcon == R.drawable.ios_play) "开始自动翻页" else "停止自动翻页",
                tint = foreground,
                size = 32.dp,
            )
        }
    }
}
