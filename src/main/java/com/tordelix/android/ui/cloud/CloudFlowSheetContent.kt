/*
 * Provider-chooser sheet body: a translated title followed by provider buttons, where tapping a
 * button starts binding that drive type through the view model. It is declared as a ColumnScope
 * extension, so it must be called inside a Column.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tordelix.android.ui.CloudProviderButtons
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

internal class CloudFlowSheetContent(private val model: CloudViewModel) {
    @Composable
    fun ColumnScope.Content() {
        // The title string goes through tr before it is displayed.
        Text(
            text = tr("绑定网盘"),
            color = IosPalette.text,
            style = iosText(20, FontWeight.SemiBold),
            modifier = Modifier.padding(20.dp),
        )
        Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
            // The first bind parameter keeps its default; only the chosen provider is passed.
            val bind = remember(model) { { driveType: Int -> model.bind(driveType = driveType) } }
            // The remembered lambda stays the same object across recompositions unless model
            // changes.
            CloudProviderButtons(bind)
        }
    }
}
