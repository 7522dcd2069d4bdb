/*
 * Draws the cloud drive screen for two routes: a download task list, or a paged, searchable file
 * listing of one connected drive. A page object is built from state holders, flags and callbacks,
 * and is then called as a composable. State holders are read only during composition, so changes
 * to them redraw the page. Menu, rename, unbind, move and create actions mostly just set shared
 * MutableState flags or fields for other code to react to. Loading, paging, selection and
 * downloads go through the CloudViewModel calls.
 */
package com.tordelix.android.ui.cloud

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosIconAction
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPopover
import com.tordelix.android.ui.IosPopoverAction
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import com.tordelix.core.ComicSearch

/**
 * State and MutableState parameters are read inside invoke, so recomposition follows their
 * changes. allSelected, downloadedSources and shownRoute are plain values fixed at construction,
 * so showing new values for them needs a new instance.
 */
internal class CloudFlowRoutePage(
    private val model: CloudViewModel,
    private val networkForm: State<NetworkServiceForm?>,
    private val shownRoute: String,
    private val downloads: State<List<DownloadTask>>,
    private val comics: State<List<Comic>>,
    private val graph: AppGraph,
    private val onRead: (String) -> Unit,
    private val browser: State<CloudBrowser?>,
    private val fileMenu: MutableState<Boolean>,
    private val allSelected: Boolean,
    private val downloadedSources: Set<String>,
    private val renameDrive: MutableState<CloudDrive?>,
    private val unbindDrive: MutableState<CloudDrive?>,
    private val fileQuery: MutableState<String>,
    private val focus: FocusManager,
    private val createNest: MutableState<Boolean>,
    private val chooseNest: MutableState<Boolean>,
) {
    /**
     * Declared as an operator so that an instance can be called like a composable function, for
     * example page().
     */
    @Composable
    operator fun invoke() {
        // The system back gesture goes to the same model.back() call as the top-left arrow.
        BackHandler { model.back() }
        // Read once per composition so the title, subtitle and body all use the same browser
        // snapshot; null means there is no directory to show.
        val current = browser.value
        Column(
            Modifier
                .fillMaxSize()
                // While the network service form is open, the page beneath hides its accessibility semantics.
                .then(if (networkForm.value != null) Modifier.clearAndSetSemantics {} else Modifier)
                .background(IosPalette.background)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                    tr("返回"),
                    Modifier
                        .size(44.dp)
                        .iosClick { model.back() }
                        .padding(8.dp),
                    tint = IosPalette.text,
                )
                // Only the files route gets a second button, which calls model.close() rather than
                // model.back().
                if (shownRoute == "files") {
                    Icon(
                        Icons.Outlined.Cancel,
                        tr("关闭目录"),
                        Modifier
                            .size(36.dp)
                            .iosClick { model.close() }
                            .padding(9.dp),
                        tint = IosPalette.text,
                    )
                }
                // weight(1f) gives the title column all width left over by the icons. A long title
                // is cut to one line with an ellipsis.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The downloads route shows a fixed, translated title; otherwise the browser
                    // title is shown, or an empty string when there is no browser.
                    Text(
                        if (shownRoute == "downloads") tr("下载任务") else current?.title.orEmpty(),
                        color = IosPalette.text,
                        style = iosText(16, FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (shownRoute == "files") {
                        // The drive kind subtitle falls back to CloudDriveKind.PAN123 when no
                        // browser (or no drive type) is present.
                        Text(
                            tr(CloudDriveKind.name(current?.drive?.driveType ?: CloudDriveKind.PAN123)),
                            color = IosPalette.placeholder,
                            style = iosText(12),
                        )
                    }
                }
                // The Box keeps the popover's position tied to the "More" icon that opens it.
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        Icons.Outlined.MoreHoriz,
                        tr("更多"),
                        Modifier
                            .size(44.dp)
                            .iosClick { fileMenu.value = true }
                            .padding(8.dp),
                        tint = IosPalette.text,
                    )
                    // Unit.takeIf yields Unit while fileMenu is true and null once it turns false,
                    // so setting fileMenu to false is how every menu path closes it.
                    IosPresentation(Unit.takeIf { fileMenu.value }) {
                        CloudFlowPopoverLayer(
                            shownRoute,
                            allSelected,
                            model,
                            downloadedSources,
                            browser,
                            fileMenu,
                            renameDrive,
                            unbindDrive,
                        )
                    }
                }
            }
            // The speed hint sits above the body on both routes, whatever the loading state.
            Text(
                tr("下载速度取决于文件源平台的限速策略"),
                Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = IosPalette.placeholder,
                style = iosText(12),
            )
            // With a route other than downloads and a null browser, nothing is drawn below the
            // hint.
            if (shownRoute == "downloads") {
                if (downloads.value.isEmpty()) {
                    CloudEmpty("暂无下载任务", Modifier.weight(1f))
                } else {
                    LazyColumn(
                        Modifier
                            .weight(1f)
                            .testTag("cloud-downloads"),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying by task id lets each row keep its state when tasks are added,
                        // removed or reordered.
                        items(downloads.value, key = { it.id }) { task ->
                            DownloadItemContent(task, graph, onRead, model, comics)
                        }
                    }
                }
            } else if (current != null) {
                // The spinner replaces the list only while the first page loads. Once files are
                // present, loading keeps the list on screen.
                if (current.loading && current.files.isEmpty()) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(24.dp),
                            color = IosPalette.text,
                            strokeWidth = 2.dp,
                        )
                    }
                } else if (current.files.isEmpty() && current.error == null) {
                    CloudEmpty("未找到支持的漫画文件", Modifier.weight(1f))
                } else {
                    LazyColumn(
                        Modifier
                            .weight(1f)
                            .testTag("cloud-file-list"),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The search field is the list's first keyed item, so it scrolls with the
                        // files instead of staying fixed.
                        item(key = "directory-search") { SearchField(fileQuery) }
                        val query = fileQuery.value
                        // Filtering runs each time the list content is rebuilt on a query change,
                        // and it covers only the pages loaded so far.
                        val files = current.files.filter { file -> ComicSearch.matches(file.name, query) }
                        items(files, key = { it.id }) { file ->
                            FileItemContent(file, current, graph, focus, model, onRead, comics, downloads)
                        }
                        // With an error present, no paging item is added, even if a cursor exists.
                        if (current.cursor != null && current.error == null) {
                            // While there is a next-page cursor, a paging item is appended at the end of the list.
                            item(key = "page-${current.parentId}-${current.cursor}") {
                                LoadMoreItem(current, model)
                            }
                        }
                    }
                }
                // The error block is drawn outside the LazyColumn, so it stays visible below the
                // list whatever the scroll position.
                current.error?.let { error ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            tr(error),
                            color = IosPalette.placeholder,
                            style = iosText(14),
                        )
                        IosAction(
                            if (current.authExpired) "重新授权" else "重试",
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // An expired authorization re-binds the same drive using its id and
                            // type; any other error reloads through model.load().
                            if (current.authExpired) {
                                model.bind(current.drive.id, current.drive.driveType)
                            } else {
                                model.load()
                            }
                        }
                    }
                }
                // The bottom multi-select bar expands while any item is selected.
                AnimatedVisibility(
                    current.selected.isNotEmpty(),
                    enter = expandVertically(IosMotion.ease()) + fadeIn(IosMotion.ease()),
                    exit = shrinkVertically(IosMotion.ease()) + fadeOut(IosMotion.ease()),
                ) {
                    // createNest and chooseNest are handed to the bar so its buttons can raise
                    // those flags.
                    SelectionBar(allSelected, model, downloadedSources, createNest, chooseNest)
                }
            }
        }
    }
}

/**
 * The action menu that the top bar's "More" button opens.
 */
@Composable
private fun FileMenuContent(
    fileMenu: MutableState<Boolean>,
    shownRoute: String,
    allSelected: Boolean,
    model: CloudViewModel,
    downloadedSources: Set<String>,
    browser: State<CloudBrowser?>,
    renameDrive: MutableState<CloudDrive?>,
    unbindDrive: MutableState<CloudDrive?>,
) {
    // The popover is 164dp wide and shifted 116dp left and 40dp down, which leaves 48dp of it to
    // the right of the anchor's start.
    IosPopover(
        containerColor = IosPalette.sidebar,
        contentPadding = PaddingValues(0.dp),
        width = 164.dp,
        onDismiss = { fileMenu.value = false },
        modifier = Modifier.offset(x = (-116).dp, y = 40.dp),
    ) {
        Column {
            IosPopoverAction(
                if (shownRoute == "downloads") "清空" else "取消选择",
                false,
                Icons.Outlined.Cancel,
            ) {
                // Every action clears fileMenu first, so the menu closes before the model call or
                // state change runs.
                fileMenu.value = false
                // One slot serves both routes: on downloads it clears all tasks, on files it
                // clears the selection.
                if (shownRoute == "downloads") {
                    model.clearDownloads()
                } else {
                    model.allSelect(false)
                }
            }
            // "Select all" needs a browser whose drive has a sourceId not found in
            // downloadedSources. A null browser or sourceId makes the let chain null, which fails
            // the == true check.
            if (
                shownRoute == "files" &&
                browser.value?.drive?.sourceId?.let { it !in downloadedSources } == true
            ) {
                IosPopoverAction(
                    "全选",
                    allSelected,
                    Icons.Outlined.CheckCircle,
                ) {
                    fileMenu.value = false
                    model.allSelect(true)
                }
            }
            if (shownRoute == "files") {
                IosPopoverAction("重命名", false, Icons.Outlined.Edit) {
                    fileMenu.value = false
                    // Rename does not act directly. It stores the current drive, or null with no
                    // browser, in renameDrive.
                    renameDrive.value = browser.value?.drive
                }
                IosPopoverAction("断开连接", false, Icons.Outlined.LinkOff) {
                    fileMenu.value = false
                    // Like rename, disconnect only stores the drive in unbindDrive. No unbind
                    // happens here.
                    unbindDrive.value = browser.value?.drive
                }
            }
        }
    }
}

/**
 * The search field that filters the directory by file name.
 */
@Composable
private fun SearchField(query: MutableState<String>) {
    // The text lives in the caller's MutableState, so the typed query outlives this item and
    // drives the list's filtering.
    BasicTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(IosPalette.groupedCard)
            .padding(horizontal = 14.dp),
        textStyle = iosText(15).copy(color = IosPalette.text),
        singleLine = true,
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field in the same Box and shows only while
                // the query is empty.
                if (query.value.isEmpty()) {
                    Text(tr("搜索文件"), color = IosPalette.placeholder, style = iosText(15))
                }
                field()
            }
        },
    )
}

/**
 * The batch action bar shown once files are selected.
 */
@Composable
private fun SelectionBar(
    allSelected: Boolean,
    model: CloudViewModel,
    downloadedSources: Set<String>,
    createNest: MutableState<Boolean>,
    chooseNest: MutableState<Boolean>,
) {
    // Every action has weight(1f), so all five share the bar's width equally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(IosPalette.groupedCard),
    ) {
        // The select-all icon shows as active when allSelected is true. Pressing it selects again
        // rather than toggling.
        IosIconAction("全选", allSelected, Icons.Outlined.CheckCircle, Modifier.weight(1f)) {
            model.allSelect(true)
        }
        // Downloads go through model.download() with no arguments, so what gets downloaded is
        // decided inside the model.
        IosIconAction("全部下载", false, Icons.Outlined.Download, Modifier.weight(1f)) {
            model.download()
        }
        IosIconAction("移动到", false, Icons.Outlined.Folder, Modifier.weight(1f)) {
            // Move and create only raise chooseNest and createNest. This bar takes no action
            // itself on either.
            chooseNest.value = true
        }
        IosIconAction("创建", false, Icons.Outlined.CreateNewFolder, Modifier.weight(1f)) {
            createNest.value = true
        }
        IosIconAction("取消选择", false, Icons.Outlined.Cancel, Modifier.weight(1f)) {
            // Deselecting everything empties current.selected, which makes the AnimatedVisibility
            // around this bar collapse it.
            model.allSelect(false)
        }
    }
}
