/*
 * A bordered, multi-line text box for the feedback description, whose text lives in a MutableState
 * owned by the caller. Each edit is written back through onValueChange, and the next recomposition
 * reads that value into the field. While the value is empty, the decoration box draws a translated
 * placeholder under the editable text.
 */
package com.tordelix.android.ui.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * Multi-line description; every edit goes straight into the caller's state.
 */
@Composable
internal fun FeedbackDescriptionField(description: MutableState<String>) {
    // Modifier order matters. The background and border are drawn at full size, then 12dp padding
    // insets the text inside them. heightIn sets only a 120dp minimum, so the box grows as lines
    // are added.
    BasicTextField(
        description.value,
        onValueChange = { description.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .background(IosPalette.secondary, RoundedCornerShape(12.dp))
            .border(1.dp, IosPalette.line, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("feedback-description"),
        textStyle = iosText(14, color = IosPalette.text),
        cursorBrush = SolidColor(IosPalette.text),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while the value is empty, so even a single space
                // hides it.
                if (description.value.isEmpty()) {
                    Text(tr("请详细描述您遇到的问题或建议"), color = IosPalette.placeholder, style = iosText(14))
                }
                // inner must be called exactly once. It is drawn after the placeholder in the same
                // Box, so the text and cursor start at the placeholder's origin and sit on top of
                // it.
                inner()
            }
        }
    )
}
