package com.tordelix.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicexporter.ComicExportManager
import com.tordelix.android.comicexporter.ExportOptions
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.purchase.AccessReason
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import java.util.concurrent.CancellationException
import com.tordelix.core.ComicImportException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ExportComicSheet(graph: AppGraph, title: String, comics: List<Comic>, isNest: Boolean, onDismiss: () -> Unit) {
    var options by remember {
        // Readable names default to on only when the app language is Japanese. This is read once,
        // when the state is first remembered.
        mutableStateOf(ExportOptions(isReadableNamesEnabled = graph.settings.language.value == AppLanguage.Japanese))
    }
    // Whether an export is running (busy): closing the sheet while busy asks for confirmation.
    var busy by remember { mutableStateOf(false) }
    var percent by remember { mutableFloatStateOf(0f) }
    var confirmCancel by remember { mutableStateOf(false) }
    var risk by remember { mutableStateOf(false) }
    // Handle of the running export job; it is cancelled when the sheet leaves composition.
    var job by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The label is resolved during composition so that the export coroutine can pass it to save.
    val saveLabel = tr("存储到文件")
    val exporter = remember(graph) { ComicExportManager(graph) }
    // A live mirror of the current options, so the export reads the latest choices.
    val snapshot by rememberUpdatedState(options)

    // While exporting, closing the sheet opens the interrupt confirmation instead of dismissing
    // it.
    fun dismiss() {
        if (busy) confirmCancel = true else onDismiss()
    }

    fun start() {
        // This ignores repeat starts while an export is already running.
        if (busy) return
        scope.launch {
            try {
                graph.access.run(AccessReason.EXPORT) {
                    graph.purchase.requireExportAccess()
                    busy = true
                    percent = 0f
                    // The export job is kept in job so that the interrupt dialog and disposal can
                    // cancel it. busy is set only after access is granted, so the label switches
                    // to a percentage only once the export really starts.
                    job = scope.launch {
                        try {
                            // snapshot reads the latest options when the export starts. Options
                            // cannot change while busy, because the option group is disabled.
                            val file = exporter.export(title, comics, snapshot) { percent = it }
                            context.startActivity(exporter.chooser(file, saveLabel))
                            onDismiss()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Export errors end in a toast instead of escaping the sheet's scope.
                            ToastManager.show(if (e is ComicImportException) e.message.orEmpty() else "导出失败，请检查可用空间后重试", ToastKind.ERROR)
                        } finally {
                            busy = false
                            job = null
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must be rethrown so that a cancelled sheet ends its coroutine
                // instead of showing the membership error toast.
                throw e
            } catch (e: Exception) {
                ToastManager.show("无法验证会员，请稍后重试", ToastKind.ERROR)
            }
        }
    }

    IosSheet(::dismiss) {
        // For a nest, the item count is appended, for example "Title · 3".
        Text(
            if (isNest) "$title · ${comics.size}" else title,
            color = IosPalette.text,
            style = iosText(18, FontWeight.SemiBold),
        )
        // Index 1 means readable names. Taps are ignored while an export runs.
        ExportGroup(
            "文件名",
            listOf("原名", "易读名"),
            if (options.isReadableNamesEnabled) 1 else 0,
            !busy,
        ) { options = options.copy(isReadableNamesEnabled = it == 1) }
        // Tapping save only opens the risk confirmation. The export starts from that dialog's
        // continue button.
        Box(
            Modifier.fillMaxWidth().height(50.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(IosPalette.theme)
                .iosClick { if (!busy) risk = true },
            contentAlignment = Alignment.Center,
        ) {
            // percent is shown as a fraction of 1 and truncated, so 0.456 shows as "45%".
            Text(
                if (busy) "${(percent * 100).toInt()}%" else saveLabel,
                color = IosPalette.text,
                style = iosText(16, FontWeight.SemiBold),
            )
        }
        Text(
            tr("取消"),
            color = IosPalette.placeholder,
            style = iosText(14, FontWeight.Medium),
            modifier = Modifier.iosClick { dismiss() },
        )
    }

    // The interrupt confirmation shown when closing during an export.
    IosPresentation(if (confirmCancel) Unit else null) {
        IosPanel({ confirmCancel = false }) {
            Text(tr("正在导出，确定要中断吗？"), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    Modifier.weight(1f).height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(IosPalette.theme.copy(alpha = 0.3f))
                        .iosClick { confirmCancel = false },
                    contentAlignment = Alignment.Center,
                ) { Text(tr("继续导出"), color = IosPalette.text, style = iosText(16, FontWeight.Medium)) }
                Box(
                    Modifier.weight(1f).height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(IosPalette.theme)
                        .iosClick {
                            // job is null if access has not been granted yet. In that case only
                            // the sheet closes.
                            job?.cancel()
                            confirmCancel = false
                            onDismiss()
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(tr("中断导出"), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold)) }
            }
        }
    }

    // The risk confirmation before exporting; the export starts only once it is confirmed.
    IosPresentation(if (risk) Unit else null) {
        IosPanel({ risk = false }) {
            Text(tr("导出的文件仅供个人阅读，请勿传播"), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    Modifier.weight(1f).height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(IosPalette.theme.copy(alpha = 0.3f))
                        .iosClick { risk = false },
                    contentAlignment = Alignment.Center,
                ) { Text(tr("取消"), color = IosPalette.text, style = iosText(16, FontWeight.Medium)) }
                Box(
                    Modifier.weight(1f).height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(IosPalette.theme)
                        .iosClick {
                            // The risk dialog is cleared before starting, so it does not stay
                            // above the progress.
                            risk = false
                            start()
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(tr("继续"), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold)) }
            }
        }
    }

    // When the sheet leaves composition, any running export is cancelled.
    DisposableEffect(Unit) { onDispose { job?.cancel() } }
}

@Composable
internal fun ExportGroup(title: String, choices: List<String> = emptyList(), selected: Int, enabled: Boolean, options: List<String> = choices, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr(title), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // If selected is outside the list's indices, no choice is highlighted.
            options.forEachIndexed { i, choice ->
                Box(
                    Modifier.weight(1f).height(60.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(IosPalette.theme.copy(alpha = if (i == selected) 1f else 0.3f))
                        .border(
                            if (i == selected) 1.dp else 0.dp,
                            if (i == selected) IosPalette.line else Color.Transparent,
                            RoundedCornerShape(12.dp),
                        )
                        .iosClick { if (enabled) onSelect(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tr(choice),
                        color = if (i == selected) IosPalette.text else IosPalette.placeholder,
                        style = iosText(14, FontWeight.Medium),
                    )
                }
            }
        }
    }
}

/**
 * The export sheet with every option: format, mode for a nest, reading direction, PDF scale and
 * file names, with the progress, the interrupt confirmation and the PDF size warning.
 */
@Composable
fun ExportComicOptionsSheet(graph: AppGraph, title: String, comics: List<Comic>, isNest: Boolean, onDismiss: () -> Unit) {
    val options = remember { mutableStateOf(ExportOptions()) }
    // Readable names default to on only when the app language is Japanese. This is read once,
    // when the state is first remembered. ExportOptions has no field for it yet, so the choice is
    // held here.
    val readableNames = remember { mutableStateOf(graph.settings.language.value == AppLanguage.Japanese) }
    // Whether an export is running (busy): closing the sheet while busy asks for confirmation.
    val busy = remember { mutableStateOf(false) }
    val percent = remember { mutableFloatStateOf(0f) }
    val confirmCancel = remember { mutableStateOf(false) }
    val risk = remember { mutableStateOf(false) }
    // Handle of the running export job; it is cancelled when the sheet leaves composition.
    val job = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The label is resolved during composition so that the export coroutine can pass it to the
    // save chooser.
    val saveLabel = tr("存储到文件")
    val exporter = remember(graph) { ComicExportManager(graph) }
    // A live mirror of the current options, so the export reads the latest choices.
    val snapshot = rememberUpdatedState(options.value)

    // While exporting, closing the sheet opens the interrupt confirmation instead of dismissing
    // it.
    IosSheet({ exportComicSheetDismiss(onDismiss, busy, confirmCancel) }) {
        // For a nest, the item count is appended, for example "Title · 3".
        Text(
            if (isNest) "$title · ${comics.size}" else title,
            color = IosPalette.text,
            style = iosText(18, FontWeight.SemiBold),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        with(ExportComicSheetBody(isNest, options, readableNames, busy, percent, onDismiss, confirmCancel, comics, scope, graph, exporter, title, snapshot, context, saveLabel, risk, job)) { invoke() }
    }

    // The interrupt confirmation shown when closing during an export.
    IosPresentation(if (confirmCancel.value) Unit else null) {
        IosPanel({ confirmCancel.value = false }) { ExportComicSheetCancelPanel(confirmCancel, job, onDismiss) }
    }

    // The risk confirmation before exporting; the export starts only once it is confirmed.
    IosPresentation(if (risk.value) Unit else null) {
        IosPanel({ risk.value = false }) {
            ExportComicSheetExportPanel(graph, scope, exporter, title, comics, snapshot, context, saveLabel, onDismiss, risk, busy, percent, job)
        }
    }

    // When the sheet leaves composition, any running export is cancelled.
    DisposableEffect(Unit) { ExportComicSheetDisposeEffect(job) }
}

/** Closing while an export runs asks first; otherwise the sheet closes at once. */
internal fun exportComicSheetDismiss(onDismiss: () -> Unit, busy: MutableState<Boolean>, confirmCancel: MutableState<Boolean>) {
    if (busy.value) confirmCancel.value = true else onDismiss()
}
