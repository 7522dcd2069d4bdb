/*
 * Builds the library's storage text from the comic count, the remaining free slots, the bytes used
 * and the device's free space.
 */
package com.tordelix.android.ui.library

import android.content.Context
import android.text.format.Formatter

import androidx.compose.runtime.State

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic

internal suspend fun storageSummary(
    premium: Boolean,
    context: Context,
    comics: State<List<Comic>>,
    graph: AppGraph,
): String {
    // Total size of all files stored for the imported comics
    val used = comics.value.sumOf { comic ->
        graph.files.comicDirectory(comic.id).walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    // Remaining slots never go negative: with 7 comics, maxOf(0, 5 - 7) gives 0.
    val trailer = if (premium) "已导入${comics.value.size}本，会员不限导入数量"
    else "已导入${comics.value.size}本，还可添加${maxOf(0, 5 - comics.value.size)}本（非会员限制5本）"
    // Free space is read from the volume holding the app's files directory.
    return "$trailer\n占用${Formatter.formatFileSize(context, used)}，手机剩余空间${Formatter.formatFileSize(context, context.filesDir.usableSpace)}"
}
