/*
 * Lays out the side panel's body: a header row with the comic count and a close icon, a divider,
 * then the reorderable comic list. The close icon, opening a comic and opening a comic's menu all
 * first set listState to false. That hides the panel before the last two forward to the caller's
 * callback.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

@Composable
internal fun ColumnScope.NestScreenPanelContent(
    graph: AppGraph,
    nest: Nest,
    comics: List<Comic>,
    onRead: (String) -> Unit,
    onComicMenu: (Comic) -> Unit,
    listState: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count comes from comics.size, so an empty list shows zero. weight(1f) gives the text
        // the leftover width, pushing the icon to the row's end.
        Text(
            text = tr(comics.size.toString() + "册"),
            modifier = Modifier.weight(1f),
            color = IosPalette.text,
            style = iosText(18, FontWeight.SemiBold),
        )
        // A 44 dp box with 12 dp inner padding on each side leaves 20 dp for the drawn icon,
        // inside a larger tap target.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = tr("关闭漫画列表"),
            modifier =
                Modifier.size(44.dp)
                    .iosClick(remember { { listState.value = false } })
                    .padding(12.dp),
            tint = IosPalette.text,
        )
    }
    HorizontalDivider(
        color = IosPalette.line,
    )
    // remember is keyed on each callback, so a new onRead or onComicMenu rebuilds its wrapper
    // instead of calling a stale one.
    NestReorderList(
        graph,
        nest,
        comics,
        remember(
            onRead,
        ) {
            ;({ id: String ->
                listState.value = false
                // listState is cleared first, so the panel is already closing when the comic is
                // opened.
                onRead(id)
            })
        },
        remember(onComicMenu) { ({ comic: Comic ->
                listState.value = false
                // Same order for the menu: hide the panel, then hand the comic on.
                onComicMenu(comic)
            }) },
    )
}
