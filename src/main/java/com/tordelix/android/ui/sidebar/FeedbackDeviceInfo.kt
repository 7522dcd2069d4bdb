/*
 * Shows the feedback model's device info as a rounded card of label and value rows in the caller's
 * column. FeedbackDeviceInfo wraps the model in a FeedbackDeviceInfoSection and calls its
 * FeedbackSection extension with that section as receiver, inside the caller's ColumnScope. The
 * section keeps no state and reads model.deviceInfo again on each composition.
 */
package com.tordelix.android.ui.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

private class FeedbackDeviceInfoSection(
    private val model: FeedbackViewModel,
) {
    @Composable
    fun ColumnScope.FeedbackSection() {
        Column(
            Modifier
                .fillMaxWidth()
                .background(IosPalette.secondary, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each entry becomes one row, in the order deviceInfo iterates; SpaceBetween puts the
            // key at the left edge and the value at the right. An empty deviceInfo leaves only the
            // padded, empty card.
            model.deviceInfo.forEach { (key, value) ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(tr(key), color = IosPalette.placeholder, style = iosText(12))
                    // The value also passes through tr, like the key.
                    Text(tr(value), color = IosPalette.text, style = iosText(12))
                }
            }
        }
    }

}

/**
 * The device-info card composed in the caller's column.
 */
@Composable
internal fun ColumnScope.FeedbackDeviceInfo(model: FeedbackViewModel) = with(FeedbackDeviceInfoSection(model)) { FeedbackSection() }
