/*
 * Builds the reader's bottom info line. AutoPagingReaderInfo picks what counts as a page: source
 * pages in dual mode, layout units otherwise. It turns the zero-based position into a one-based
 * number and, only while auto paging is on, wraps the remaining time in a lambda. ReaderInfo then
 * shows the clock, the battery level and "page / count", and draws that lambda as a bar.
 */
package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.iosText
import com.tordelix.android.comicmanager.models.Page
import kotlin.collections.IndexedValue

@Composable
internal fun AnimatedVisibilityScope.AutoPagingReaderInfo(
    dual: Boolean,
    bookSourceOrdinal: Int,
    bookCurrent: Int,
    bookSources: List<Page>,
    bookUnits: List<IndexedValue<ReaderUnit>>,
    background: Color,
    foreground: Color,
    autoPagingRemaining: MutableFloatState,
    autoPagingDuration: Float,
    autoPaging: MutableState<Boolean>,
) {
    // Dual mode counts source pages and single mode counts layout units; for example, dual mode
    // with bookSourceOrdinal 4 and 10 sources shows "5 / 10".
    val current = if (dual) bookSourceOrdinal else bookCurrent
    val pageCount = if (dual) bookSources.size else bookUnits.size
    val pageNumber = current + 1
    val progress: (() -> Float)? =
        if (autoPaging.value) {
            // Keying on the state object and the duration keeps the same lambda across
            // recompositions, and the state is read only when the lambda runs during drawing. With
            // 1.5 remaining of a 3.0 duration it returns 0.5, which draws a half-width bar.
            remember(autoPagingRemaining, autoPagingDuration) { { autoPagingRemaining.floatValue / autoPagingDuration } }
        } else {
            // Null makes ReaderInfo leave the bar out entirely.
            null
        }
    ReaderInfo(pageNumber, pageCount, background, foreground, progress)
}

/**
 * The info line at the bottom of the page: clock and battery level from [clockTicker], then "page /
 * count". While [progress] is given, a bar under the line shows the auto-paging countdown; it is
 * read while drawing, so the countdown redraws the bar without recomposing the line.
 */
@Composable
internal fun ReaderInfo(
    page: Int,
    count: Int,
    background: Color,
    foreground: Color,
    progress: (() -> Float)?,
) {
    val context = LocalContext.current
    // These hold the text and level that clockTicker writes; until it writes them, the text is
    // empty.
    val time = remember { mutableStateOf("") }
    val battery = remember { mutableIntStateOf(0) }
    // Runs clockTicker for as long as this stays composed, and restarts it if the context changes.
    LaunchedEffect(context) { clockTicker(context, time, battery) }
    // The 60% translucent background also covers the navigation bar inset, which pads the line up
    // above the bar.
    Column(
        Modifier
            .fillMaxWidth()
            .background(background.copy(alpha = 0.6f))
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("reader-info"),
    ) {
        Row(
            Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A level the device does not report is left out.
            val level = battery.intValue.takeIf { it in 0..100 }?.let { "  $it%" }.orEmpty()
            Text(time.value + level, Modifier.weight(1f), color = foreground, style = iosText(12))
            Text("$page / $count", color = foreground, style = iosText(12, FontWeight.SemiBold))
        }
        if (progress != null) {
            Box(
                Modifier.fillMaxWidth().height(2.dp).drawBehind {
                    // The width is the progress fraction clamped to 0..1, so a value above 1 fills
                    // the bar and a negative one draws nothing.
                    drawRect(foreground, size = size.copy(width = size.width * progress().coerceIn(0f, 1f)))
                },
            )
        }
    }
}
