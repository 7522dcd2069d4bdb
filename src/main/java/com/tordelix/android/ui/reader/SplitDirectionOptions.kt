/*
 * Lists two centered, tappable rows for choosing a page split direction inside a column. Tapping a
 * row closes the dialog through splitDialog and sends a copy of the current config with automatic
 * horizontal page splitting turned on and splitVersion set to that row's code.
 */
package com.tordelix.android.ui.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

@Composable
internal fun ColumnScope.SplitDirectionOptions(
    onConfig: (ReaderConfig) -> Unit,
    config: ReaderConfig,
    splitDialog: MutableState<Boolean>,
) {
    // Each pair holds a label, which is run through tr, and the code that is stored in
    // splitVersion.
    val options = listOf(
        "Comic (从左到右)" to "ltr",
        "Manga (从右到左)" to "rtl",
    )
    options.forEach { (label, direction) ->
        Text(
            tr(label),
            color = IosPalette.text,
            textAlign = TextAlign.Center,
            style = iosText(18),
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .iosClick {
                    splitDialog.value = false
                    // The copy keeps the other settings but always enables auto split, even if it
                    // was off before.
                    onConfig(config.copy(autoSplitHorizontalPages = true, splitVersion = direction))
                }
                .wrapContentHeight(),
        )
    }
}
