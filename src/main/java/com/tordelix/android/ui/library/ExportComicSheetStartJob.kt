/*
 * Runs an export in two coroutines on the given scope. The outer one passes the purchase check
 * through the access coordinator. The inner one is stored in job; it writes the file and opens a
 * share chooser. Failures in either coroutine become error toasts, and cancellation is always
 * rethrown.
 */
package com.tordelix.android.ui.library

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicexporter.ComicExportManager
import com.tordelix.android.comicexporter.ExportOptions
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.core.ComicImportException

import java.util.concurrent.CancellationException

import com.tordelix.android.purchase.AccessReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun startExportJob(
    graph: AppGraph,
    scope: CoroutineScope,
    exporter: ComicExportManager,
    title: String,
    comics: List<Comic>,
    context: Context,
    saveLabel: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    percent: MutableFloatState,
    snapshot: State<ExportOptions>,
    job: MutableState<Job?>,
) {
    scope.launch {
        try {
            // Exporting requires purchase access before the export job starts; unpaid, the access
            // coordinator opens the paywall and keeps the action for a retry.
            graph.access.run(AccessReason.EXPORT) {
                graph.purchase.requireExportAccess()
                // Stops here if the scope was cancelled during the access check, so no export
                // starts on a cancelled scope.
                if (!scope.isActive) return@run
                // The export is a separate child job, so the cancel panel can stop it alone.
                val newJob = scope.launch {
                    busy.value = true
                    percent.floatValue = 0f
                    try {
                        // Options are read once, when the export begins, and comics are sorted
                        // with nestComicOrder. Progress values go straight into percent.
                        val file = exporter.export(title, comics.sortedWith(nestComicOrder), snapshot.value) { value -> percent.floatValue = value }
                        context.startActivity(exporter.chooser(file, saveLabel))
                        onDismiss()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A ComicImportException shows its own message. Any other failure shows a
                        // fixed hint to check free space and retry.
                        val message = if (error is ComicImportException) error.message.orEmpty() else "导出失败，请检查可用空间后重试"
                        ToastManager.show(message, ToastKind.ERROR)
                    } finally {
                        busy.value = false
                    }
                }
                // Set only after launch, so job stays null until the checks pass and nothing can
                // be cancelled before then.
                job.value = newJob
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a closed sheet ends its coroutine quietly.
            throw error
        } catch (error: Exception) {
            // Reached by failures of the access or purchase check. Export failures are already
            // handled inside the inner job.
            ToastManager.show("无法验证会员，请稍后重试", ToastKind.ERROR)
        }
    }
}

/** The sheet's start of an export, in its own argument order: the same as [startExportJob]. */
internal fun exportComicSheetStart(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    graph: AppGraph,
    exporter: ComicExportManager,
    title: String,
    comics: List<Comic>,
    context: Context,
    saveLabel: String,
    onDismiss: () -> Unit,
    percent: MutableFloatState,
    snapshot: State<ExportOptions>,
    job: MutableState<Job?>,
) = startExportJob(graph, scope, exporter, title, comics, context, saveLabel, onDismiss, busy, percent, snapshot, job)
