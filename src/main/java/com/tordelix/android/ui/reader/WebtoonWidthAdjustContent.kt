package com.tordelix.android.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * While dragging, the ratio changes only the local config. At drag end the flag clears,
 * widthRevision goes up by one, and the model saves the config once.
 */
@Composable
private fun AnimatedVisibilityScope.WebtoonWidthAdjustContent(
    foreground: Color,
    config: MutableState<ReaderConfig>,
    model: ReaderViewModel,
    comic: Comic,
    widthDragging: MutableState<Boolean>,
    widthRevision: MutableIntState,
) = WebtoonWidthAdjustBar(
    ratio = config.value.webtoonContentWidthRatio,
    foreground = foreground,
    onDragStart = { widthDragging.value = true },
    onChange = { ratio -> config.value = config.value.copy(webtoonContentWidthRatio = ratio) },
    onDragEnd = {
        widthDragging.value = false
        widthRevision.intValue = widthRevision.intValue + 1
        model.config(config.value, comic.id)
    },
)
