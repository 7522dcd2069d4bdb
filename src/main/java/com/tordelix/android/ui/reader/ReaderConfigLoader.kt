/*
 * Copies the entry comic's reader config into shared Compose state each time it is invoked,
 * replacing any previous value.
 */
package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ReaderConfig

internal class ReaderConfigLoader(
    private val entryComic: Comic,
    private val configState: MutableState<ReaderConfig>,
) {
    operator fun invoke() {
        configState.value = entryComic.config
    }
}
