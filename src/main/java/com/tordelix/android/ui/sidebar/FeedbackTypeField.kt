/*
 * Lays out the feedback types as a grid of cards whose column count follows the available width,
 * and lets the user pick one. FeedbackTypeField wraps the grid in BoxWithConstraints, so
 * FeedbackTypeGrid can read maxWidth from that scope. The grid reads and writes the caller's
 * typeState: a tap sets it, and recomposition moves the check mark and the selected state to the
 * new card. The cards come from feedbackTypes, whose entries destructure into type, label and
 * icon.
 */
package com.tordelix.android.ui.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

private class FeedbackTypeGrid(
    private val language: AppLanguage,
    private val typeState: MutableState<String>,
) {

    /**
     * The scope arrives as a parameter rather than a receiver. The +8 covers the fact that n cards
     * have only n-1 gaps: n*150 + (n-1)*8 <= width is the same as n*158 <= width + 8. For a
     * maxWidth of 411dp, (411+8)/158 = 2.65, which gives 2 columns. For 100dp the result is 0,
     * which is raised to 1.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // As many 150dp cards with 8dp gaps as fit the width, at least one.
        val columns = (((boxScope.maxWidth.value + 8) / 158).toInt()).coerceAtLeast(1)
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked splits the types into rows of at most `columns` cards. IntrinsicSize.Min on
            // the row, together with fillMaxHeight on each card, makes every card in a row as tall
            // as the tallest one.
            feedbackTypes.chunked(columns).forEach { rowTypes ->
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives every card in a row the same width.
                    rowTypes.forEach { (type, label, icon) ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(IosPalette.secondary, RoundedCornerShape(12.dp))
                                .border(1.dp, IosPalette.line, RoundedCornerShape(12.dp))
                                .semantics {
                                    // Accessibility reads the type through language.text, while
                                    // the visible heading goes through tr.
                                    contentDescription = language.text(type)
                                    // Reading typeState here means selected updates whenever the
                                    // choice changes.
                                    selected = typeState.value == type
                                }
                                .iosClick { typeState.value = type }
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(icon, null, tint = IosPalette.text, modifier = Modifier.size(16.dp))
                                // weight(1f) lets the title take the free space, which pushes the
                                // check icon to the row's end.
                                Text(tr(type), color = IosPalette.text, style = iosText(14, FontWeight.Medium), modifier = Modifier.weight(1f))
                                // Only the card whose type equals typeState shows the check.
                                if (typeState.value == type) Icon(Icons.Outlined.CheckCircle, null, tint = IosPalette.text, modifier = Modifier.size(16.dp))
                            }
                            // The label sits under the heading row, in the placeholder colour.
                            Text(tr(label), color = IosPalette.placeholder, style = iosText(12))
                        }
                    }
                    // Fill the last row so its cards keep the same width.
                    repeat(columns - rowTypes.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * The type cards (FeedbackTypeGrid) laid out in the width the caller's column gives.
 */
@Composable
internal fun FeedbackTypeField(language: AppLanguage, typeState: MutableState<String>) =
    BoxWithConstraints { FeedbackTypeGrid(language, typeState)(this) }
