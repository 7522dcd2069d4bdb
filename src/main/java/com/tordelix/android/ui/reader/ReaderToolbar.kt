/*
 * Draws the reader's top bar: a back arrow that calls onBack, the comic's title, and an export
 * button. The export button only sets exporting to true, and whatever observes that state does the
 * export. Background and foreground colors come from the caller.
 */
package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * The opt-in is for statusBarsIgnoringVisibility, which pads by the status bar height even while
 * the bars are hidden, so the bar does not shift when the system bars are toggled.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedVisibilityScope.ReaderToolbar(
    background: Color,
    onBack: () -> Unit,
    foreground: Color,
    comic: Comic,
    exporting: MutableState<Boolean>,
) {
    // The background is drawn before the inset padding, so it also fills the status bar area. The
    // 44dp height applies inside the padding, which makes the bar the inset plus 44dp tall.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(background)
                .windowInsetsPadding(WindowInsets.statusBarsIgnoringVisibility)
                .height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click is applied before the padding, so the whole 60 by 44dp cell is the tap target
        // while the arrow is drawn inside the 20dp side insets.
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
            tr("返回书架"),
            Modifier
                .width(60.dp)
                .height(44.dp)
                .iosClick(onBack)
                .padding(horizontal = 20.dp),
            tint = foreground,
        )
        // The title takes the width left between the 60dp back cell and the 100dp export cell, so
        // it is centered in that span rather than on the screen. It is cut to one ellipsized line.
        Text(
            comic.title,
            Modifier.weight(1f),
            color = foreground,
            style = iosText(16, FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The remembered click lambda keeps one instance across recompositions; tapping it only
        // sets the flag.
        Box(
            modifier =
                Modifier
                    .width(100.dp)
                    .height(44.dp)
                    .iosClick(remember { { exporting.value = true } }),
            contentAlignment = Alignment.Center,
        ) {
            // The 22dp icon sits centered in the 100 by 44dp box, so the whole box acts as the tap
            // target.
            Icon(
                Icons.Outlined.IosShare,
                tr("导出漫画"),
                Modifier.size(22.dp),
                tint = foreground,
            )
        }
    }
}
