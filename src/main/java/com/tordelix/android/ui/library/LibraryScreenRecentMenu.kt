package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosPanel

/** 最近阅读卡片的操作面板。 */
internal class LibraryScreenRecentMenu(
    private val recentMenuState: MutableState<Comic?>,
    private val model: LibraryViewModel,
) : @Composable (Comic) -> Unit {
    @Composable
    override fun invoke(shownComic: Comic) {
            // The content is a row object built for this comic; dismissing only clears
            // recentMenuState and removes nothing.
            IosPanel(
                onDismiss = { recentMenuState.value = null },
                content = LibraryScreenRecentMenuRow(model, shownComic, recentMenuState),
            )
    }
}
