/*
 * Draws the rows of the cloud screens: download tasks, directory files, the paging row and the
 * library's drive list, plus the empty text and the size and state labels they share. A row finds
 * its imported comic by comparing Comic.sourceDriveFile with a source key. For a file that key
 * comes from CloudSource.encode over the drive id, file id and drive type; for a task it is the
 * task's sourceKey. Comics and downloads arrive as State handles read during composition, so rows
 * recompose when either list changes. Taps go to CloudViewModel, to onRead with a comic id, or to
 * the remembered task actions.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.clouddrivemanager.CloudFile
import com.tordelix.android.clouddrivemanager.CloudSource
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.cloudDriveIcon
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import com.tordelix.android.ui.trFormat

/**
 * One open folder of the browser: the id the drive lists it by, and its name for the title.
 */
data class CloudFolder(val id: String, val name: String)

/**
 * The drive's own id, the value a drive is known by among the download sources.
 */
val CloudDrive.sourceId: String get() = id

/**
 * The text goes through tr here, so callers pass the untranslated key. The caller's modifier comes
 * first, so a weight(1f) from the parent column still applies.
 */
@Composable
internal fun CloudEmpty(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(tr(text), color = IosPalette.placeholder, style = iosText(14))
    }
}

/**
 * Uses 1024-based units: 900 gives "900 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". format
 * uses the default locale, so the decimal separator can be a comma.
 */
private fun sizeLabel(bytes: Long): String = when {
    bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * An unknown state is shown as its raw string, and a failed task shows its own error text
 * untranslated when it has one. The percent uses integer Long division: 512 of 2048 bytes gives
 * 51200 / 2048 = 25, shown as 25%. A size of 0 shows 0% instead of dividing.
 */
@Composable
private fun stateLabel(task: DownloadTask): String = when (task.state) {
    "waiting" -> tr("等待中")
    "downloading" -> trFormat("下载中 %d%%", if (task.size > 0) (task.downloadedBytes * 100 / task.size).toInt() else 0)
    "handling" -> tr("导入中")
    "paused" -> tr("已暂停")
    "failed" -> task.error ?: tr("下载失败")
    "completed" -> tr("已完成")
    else -> task.state
}

/**
 * A row of the downloads list: a tap reads the imported comic, or pauses or resumes the task; the
 * cancel icon removes a task that is not being imported or done.
 */
@Composable
internal fun DownloadItemContent(
    task: DownloadTask,
    graph: AppGraph,
    onRead: (String) -> Unit,
    model: CloudViewModel,
    comics: State<List<Comic>>,
) {
    // Holds the first comic imported from this task's source, or null until one exists. The list
    // is scanned again on each recomposition.
    val comic = comics.value.firstOrNull { it.sourceDriveFile == task.sourceKey }
    // All four values are keys, so a newly matched comic or a changed task builds a new handler.
    // Otherwise iosClick gets the same instance across recompositions.
    val onClick = remember(comic, onRead, model, task) { CloudFlowTaskAction(comic, onRead, model, task) }
    // The clip comes before background so the fill takes the rounded shape. iosClick comes before
    // padding, so the padded area is tappable too.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(8.dp)).background(IosPalette.secondary)
            .border(1.dp, IosPalette.line, RoundedCornerShape(8.dp)).testTag("download-${task.fileName}")
            .iosClick(onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(task.fileName, color = IosPalette.text, style = iosText(14, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Two lines are allowed because a failed task shows its error message here, which can
            // be long.
            Text(stateLabel(task), Modifier.testTag("download-state-${task.fileName}"), color = IosPalette.placeholder, style = iosText(12), maxLines = 2)
            // The bar appears only while downloading with a known size, since a zero size gives no
            // fraction.
            if (task.state == "downloading" && task.size > 0) {
                // Clamping keeps the bar full if the byte count passes the size, e.g. 2100 / 2048
                // gives 1.0.
                LinearProgressIndicator(
                    progress = { (task.downloadedBytes.toFloat() / task.size).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = IosPalette.text,
                )
            }
        }
        // The cancel icon shows for waiting, downloading, paused, failed and unrecognised states.
        // It hides once importing starts or the task is complete.
        if (task.state !in listOf("completed", "handling")) {
            Icon(
                Icons.Outlined.Cancel,
                tr("取消下载"),
                Modifier.size(32.dp).testTag("download-cancel-${task.fileName}")
                    .iosClick(remember(model, task) { CloudFlowCancelTask(model, task) }).padding(6.dp),
                tint = IosPalette.text,
            )
        }
    }
}

/**
 * A row of the file list: folders open, a downloaded file opens its comic, any other file toggles
 * its selection.
 */
@Composable
internal fun FileItemContent(
    file: CloudFile,
    current: CloudBrowser,
    graph: AppGraph,
    focus: FocusManager,
    model: CloudViewModel,
    onRead: (String) -> Unit,
    comics: State<List<Comic>>,
    downloads: State<List<DownloadTask>>,
) {
    // This key is what comics and tasks are matched against, by exact string equality.
    val source = CloudSource.encode(current.drive.id, file.id, current.drive.driveType)
    val comic = comics.value.firstOrNull { it.sourceDriveFile == source }
    // Completed tasks are skipped, so a finished download falls back to the comic label or the
    // size label.
    val task = downloads.value.firstOrNull { it.sourceKey == source && it.state != "completed" }
    val selected = file.id in current.selected
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(8.dp)).background(IosPalette.secondary)
            .border(if (selected) 2.dp else 1.dp, if (selected) IosPalette.text else IosPalette.line, RoundedCornerShape(8.dp))
            .testTag("cloud-file-${file.name}")
            .iosClick {
                // Clearing focus dismisses the search field's keyboard before navigating, reading
                // or selecting.
                focus.clearFocus()
                // Directories are checked first. A file that already has a comic opens the reader,
                // so tapping it never toggles its selection.
                when {
                    file.isDirectory -> model.enter(file)
                    comic != null -> onRead(comic.id)
                    else -> model.select(file)
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no description because the name text beside it carries the meaning.
        Icon(if (file.isDirectory) Icons.Outlined.Folder else Icons.Outlined.Description, null, Modifier.size(24.dp), tint = IosPalette.text)
        Column(Modifier.weight(1f)) {
            Text(file.name, color = IosPalette.text, style = iosText(14), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Folders get no subtitle line.
            if (!file.isDirectory) {
                Text(
                    when {
                        // Label priority: an imported comic, then an unfinished task's state, then
                        // the file size.
                        comic != null -> tr("已下载")
                        task != null -> stateLabel(task)
                        else -> sizeLabel(file.size)
                    },
                    color = IosPalette.placeholder,
                    style = iosText(12),
                )
            }
        }
        // A selected row shows this check together with the thicker 2dp border in text colour.
        if (selected) Icon(Icons.Outlined.CheckCircle, tr("已选择"), Modifier.size(20.dp), tint = IosPalette.text)
    }
}

/**
 * The paging row at the end of the file list: a tap loads the next page.
 */
@Composable
internal fun LoadMoreItem(current: CloudBrowser, model: CloudViewModel) {
    // The tap stays active while loading; only the content switches to a spinner.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("cloud-load-more").iosClick { model.load(more = true) },
        contentAlignment = Alignment.Center,
    ) {
        if (current.loading) CircularProgressIndicator(Modifier.size(20.dp), color = IosPalette.text, strokeWidth = 2.dp)
        else Text(tr("加载更多"), color = IosPalette.placeholder, style = iosText(14))
    }
}

/**
 * The library's cloud tab: the bound drives and services; a tap opens one.
 */
@Composable
fun CloudLibrarySection(
    drives: List<CloudDrive>,
    onSelect: (CloudDrive) -> Unit,
    onRefresh: () -> Unit,
    onOpenDirectory: (CloudFile) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize().testTag("cloud-library-section"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A fixed key keeps the header as one stable item ahead of the drive rows.
        item(key = "header") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("网盘"), Modifier.weight(1f), color = IosPalette.placeholder, style = iosText(12, FontWeight.SemiBold))
                // Refresh only calls onRefresh; reloading the drive list is up to the caller.
                Icon(Icons.Outlined.Refresh, tr("刷新"), Modifier.size(32.dp).iosClick(onRefresh).padding(6.dp), tint = IosPalette.text)
            }
        }
        // Keying by drive id keeps each row's identity when drives are added, removed or renamed.
        items(drives, key = { it.id }) { drive ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 60.dp).clip(RoundedCornerShape(8.dp)).background(IosPalette.secondary)
                    .border(1.dp, IosPalette.line, RoundedCornerShape(8.dp)).testTag("cloud-drive-${drive.name}")
                    .iosClick { onSelect(drive) }.padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Network services use a Material icon: SMB gets Lan and any other network kind
                // gets Language. Other drives use their own cloudDriveIcon.
                if (CloudDriveKind.network(drive.driveType)) {
                    Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                        Icon(if (drive.driveType == CloudDriveKind.SMB) Icons.Outlined.Lan else Icons.Outlined.Language, null, Modifier.size(22.dp), tint = IosPalette.text)
                    }
                } else {
                    IosIcon(cloudDriveIcon(drive.driveType), null, size = 36.dp)
                }
                Column(Modifier.weight(1f)) {
                    Text(drive.name, color = IosPalette.text, style = iosText(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle is the translated name of the drive's kind, so drives with
                    // custom names still show their type.
                    Text(tr(CloudDriveKind.name(drive.driveType)), color = IosPalette.placeholder, style = iosText(12))
                }
            }
        }
    }
}
