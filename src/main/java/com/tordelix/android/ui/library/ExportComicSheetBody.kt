/*
 * Draws the body of the comic export sheet and starts the export from it. All Compose state lives
 * in MutableState objects that the caller passes into the constructor. Each option tap replaces
 * options.value with an edited copy, and recomposition then redraws the groups that depend on the
 * format. The invoke extension fills a ColumnScope with a weighted, scrollable column of option
 * groups and progress, followed by a fixed button row. The export button goes through
 * confirmExport, which either raises the risk flag or hands the state holders, the snapshot and
 * the job holder to exportComicSheetStart.
 */
package com.tordelix.android.ui.library

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicexporter.ComicExportFormat
import com.tordelix.android.comicexporter.ComicExportManager
import com.tordelix.android.comicexporter.ExportOptions
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosConfirmButton
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Gathers the sheet's state holders and collaborators so the composable and confirmExport work on
 * the same objects. Every write goes through the caller's state references.
 */
internal class ExportComicSheetBody(
    private val isNest: Boolean,
    private val options: MutableState<ExportOptions>,
    private val readableNames: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val percent: MutableFloatState,
    private val onDismiss: () -> Unit,
    private val confirmCancel: MutableState<Boolean>,
    private val comics: List<Comic>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val exporter: ComicExportManager,
    private val title: String,
    private val snapshot: State<ExportOptions>,
    private val context: Context,
    private val saveLabel: String,
    private val risk: MutableState<Boolean>,
    private val job: MutableState<Job?>,
) {
        /**
         * This has to run inside a ColumnScope because the inner column uses weight(1f) to take
         * whatever height the button row leaves. That keeps the buttons in view while the options
         * scroll.
         */
        @Composable
        operator fun ColumnScope.invoke() {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = tr("导出漫画"),
                        color = IosPalette.text,
                        style = iosText(20, FontWeight.Bold),
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp),
                    )
                    // The selected item is the enum ordinal, and onSelect indexes values() by the
                    // tapped position, so display and mapping stay aligned because both come from
                    // values() in the same order. Every group is disabled while busy, so options
                    // cannot change during an export.
                    ExportGroup(
                        title = "导出格式",
                        options = ComicExportFormat.values().map { it.name },
                        selected = options.value.format.ordinal,
                        enabled = !busy.value,
                        onSelect = { options.value = options.value.copy(format = ComicExportFormat.values()[it]) },
                    )
                    // The mode group is only shown when isNest is set. Index 1 sets separate to
                    // true and index 0 clears it.
                    if (isNest) {
                        ExportGroup(
                            title = "导出模式",
                            options = listOf("合并导出", "分集导出"),
                            selected = if (options.value.separate) 1 else 0,
                            enabled = !busy.value,
                            onSelect = { options.value = options.value.copy(separate = it == 1) },
                        )
                    }
                    // Index 1 means rtl is true. When another format is chosen the group
                    // disappears, but the stored rtl value stays in options.
                    if (options.value.format == ComicExportFormat.EPUB) {
                        ExportGroup(
                            title = "阅读方向",
                            options = listOf("Comic (从左到右)", "Manga (从右到左)"),
                            selected = if (options.value.rtl) 1 else 0,
                            enabled = !busy.value,
                            onSelect = { options.value = options.value.copy(rtl = it == 1) },
                        )
                    }
                    // Tapping a position stores the factor at that position, so tapping 2 stores
                    // 0.5f. The highlighted index comes from indexOf with exact float equality, so
                    // a pdfScale outside the list yields -1, which is passed to ExportGroup as it
                    // is.
                    if (options.value.format == ComicExportFormat.PDF) {
                        ExportGroup(
                            title = "PDF缩放比例",
                            options = listOf("原图", "原图×0.7", "原图×0.5"),
                            selected = listOf(1.0f, 0.7f, 0.5f).indexOf(options.value.pdfScale),
                            enabled = !busy.value,
                            onSelect = { options.value = options.value.copy(pdfScale = listOf(1.0f, 0.7f, 0.5f)[it]) },
                        )
                    }
                // Index 1 means readable names. Taps are ignored while an export runs.
                ExportGroup(
                    title = "文件名",
                    choices = listOf("原名", "易读名"),
                    selected = if (readableNames.value) 1 else 0,
                    enabled = !busy.value,
                    onSelect = { readableNames.value = it == 1 },
                )
                    // Progress is shown only while busy. The label multiplies percent by 100 and
                    // truncates, so 0.456 shows 45%.
                    if (busy.value) {
                        Column {
                            LinearProgressIndicator(
                                progress = { percent.floatValue },
                                color = IosPalette.placeholder,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text("${(percent.floatValue * 100).toInt()}%", color = IosPalette.placeholder, style = iosText(12))
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel stays visible during an export. What it does is left to
                    // exportComicSheetDismiss, which receives busy, confirmCancel and onDismiss.
                    IosConfirmButton(
                        text = "取消",
                        primary = false,
                        modifier = Modifier.weight(1f),
                        onClick = { exportComicSheetDismiss(onDismiss, busy, confirmCancel) },
                    )
                    // The export button leaves the composition while busy, so it cannot be tapped
                    // again until busy is cleared.
                    if (!busy.value) {
                        Box(modifier = Modifier.weight(1f)) {
                            IosConfirmButton(
                                text = "导出漫画",
                                primary = true,
                                modifier = Modifier.fillMaxWidth().border(2.dp, IosPalette.line, RoundedCornerShape(22.dp)),
                                onClick = {
                                    confirmExport(
                                        comics, options, risk, scope, busy, graph, exporter, title, context, saveLabel, onDismiss, percent, snapshot, job
                                    )
                                },
                            )
                            // Without premium access a small badge is drawn, offset outward past
                            // the button's top-right corner. The badge is decoration only, and the
                            // click path is the same either way.
                            if (!graph.purchase.hasPremiumAccess()) {
                                Box(
                                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-8).dp).height(12.dp)
                                        .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 6.dp, bottomStart = 0.dp))
                                        .background(Color(0xFFE8B649)).padding(horizontal = 4.dp),
                                ) { Text("VIP", color = Color.White, style = iosText(8)) }
                            }
                        }
                    }
                }
        }

        // PDF exports of more than 100 pages ask for confirmation before starting
        private fun confirmExport(
            comics: List<Comic>,
            options: MutableState<ExportOptions>,
            risk: MutableState<Boolean>,
            scope: CoroutineScope,
            busy: MutableState<Boolean>,
            graph: AppGraph,
            exporter: ComicExportManager,
            title: String,
            context: Context,
            saveLabel: String,
            onDismiss: () -> Unit,
            percent: MutableFloatState,
            snapshot: State<ExportOptions>,
            job: MutableState<Job?>,
        ) {
            // Only PDF exports check the page count. Every other format starts immediately.
            if (options.value.format == ComicExportFormat.PDF) {
                // Pages are summed across all the comics being exported, so comics of 60 and 50
                // pages give 110.
                val pages = comics.sumOf { it.pageCount }
                // The comparison is strictly greater. A total of 110 sets risk and returns without
                // starting the export, while exactly 100 starts it. Nothing here clears risk
                // again.
                if (pages > 100) { risk.value = true } else {
                    exportComicSheetStart(scope, busy, graph, exporter, title, comics, context, saveLabel, onDismiss, percent, snapshot, job)
                }
            } else {
                // This path is the same call as the PDF path for 100 pages or fewer.
                exportComicSheetStart(scope, busy, graph, exporter, title, comics, context, saveLabel, onDismiss, percent, snapshot, job)
            }
        }
}
