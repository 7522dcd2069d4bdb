/*
 * Shows a warning that a PDF export may need much storage and time, and starts the export only if
 * the user confirms.
 */
package com.tordelix.android.ui.library

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicexporter.ComicExportManager
import com.tordelix.android.comicexporter.ExportOptions
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosBottomConfirmation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.ExportComicSheetExportPanel(graph: AppGraph, scope: CoroutineScope, exporter: ComicExportManager, title: String, comics: List<Comic>, snapshot: State<ExportOptions>, context: Context, saveLabel: String, onDismiss: () -> Unit, risk: MutableState<Boolean>, busy: MutableState<Boolean>, percent: MutableFloatState, job: MutableState<Job?>) {
    // Both callbacks clear the risk flag so the warning closes. Only the confirming callback calls
    // startExportJob. It passes on the shared busy, percent and job states, and the cancel panel
    // and dispose effect later use job to stop the export.
    IosBottomConfirmation("PDF导出可能需要较多存储空间和处理时间，是否继续？", { risk.value = false }, { risk.value = false; startExportJob(graph, scope, exporter, title, comics, context, saveLabel, onDismiss, busy, percent, snapshot, job) })
}
