/*
 * Draws a grip icon as three rounded horizontal lines, 1.5dp thick and inset 2dp from each side.
 */
package com.tordelix.android.ui.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class GripLinesDraw(
    val grip: Color,
) : (DrawScope) -> Unit {
    override fun invoke(receiver: DrawScope) {
        repeat(3) { index ->
            with(receiver) {
                // The lines sit at 4, 10 and 16dp from the top, because each index adds 6dp to a
                // 4dp start.
                drawLine(
                    color = grip,
                    start = Offset(2.dp.toPx(), (4 + index * 6).dp.toPx()),
                    end = Offset(size.width - 2.dp.toPx(), (4 + index * 6).dp.toPx()),
                    strokeWidth = 1.5f.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
