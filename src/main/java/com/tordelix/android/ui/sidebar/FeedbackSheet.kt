/*
 * Builds a full-height feedback sheet where the user picks a category, writes text, attaches
 * documents or media, and can export a zip. FeedbackSheet owns all the state: a FeedbackViewModel
 * in a private store, plus the selected type, the text, the fallback flag, a short message and the
 * file waiting to be exported. It passes these, with the picker and export launchers, to
 * feedbackSheetBody and feedbackFallbackPanel. Picker results go straight to the model's import
 * methods. Export has two steps: pendingExportFile must be set before exportLauncher runs, because
 * its result callback reads that file. FeedbackSection, FeedbackPicker and FeedbackAction are
 * styled building blocks, and feedbackTypes lists the categories.
 */
package com.tordelix.android.ui.sidebar

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tordelix.android.app.AppGraph
import com.tordelix.android.app.factory
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.LocalAppLanguage
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import java.io.File
import kotlinx.coroutines.launch

/**
 * onDismiss goes both to IosSheet and to the body, so the body can close the sheet itself as well
 * as by the sheet's own gesture.
 */
@Composable
fun FeedbackSheet(
    graph: AppGraph,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Store scoped to the sheet, so the view model is cleared when the sheet leaves composition.
    val owner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    val model: FeedbackViewModel = viewModel(
        viewModelStoreOwner = owner,
        factory = factory { FeedbackViewModel(graph.application, graph) },
    )
    val state = model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val lang = LocalAppLanguage.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Keyed on keyboard and focus so the connection is rebuilt if either changes; every pre-scroll
    // hides the keyboard and clears focus, and returning Offset.Zero consumes nothing, so
    // scrolling itself is unaffected.
    val dismissesKeyboard = remember(keyboard, focus) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                keyboard?.hide()
                focus.clearFocus()
                return Offset.Zero
            }
        }
    }
    // rememberSaveable keeps the type and text across configuration changes; the default equals
    // the title of the last entry in feedbackTypes.
    val feedbackType = rememberSaveable { mutableStateOf("其他问题") }
    val feedbackText = rememberSaveable { mutableStateOf("") }
    // These use plain remember, so the fallback panel, message and pending export file are reset,
    // not restored, when the activity is recreated.
    val showFallback = remember { mutableStateOf(false) }
    val briefMessage = remember { mutableStateOf<String?>(null) }
    val pendingExportFile = remember { mutableStateOf<File?>(null) }
    // The result list is passed to the model unfiltered, so a cancelled pick hands it an empty
    // list.
    val documentsPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
        onResult = { uris -> model.importDocuments(uris) },
    )
    // The system picker limits each selection to at most 8 images or videos.
    val mediaPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 8),
        onResult = { uris -> model.importMedia(uris) },
    )
    // target is null when the user cancels the save dialog, and then nothing is written; the save
    // runs in the sheet's composition scope, so it is cancelled if the sheet leaves composition
    // first.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
        onResult = { target ->
            val file = pendingExportFile.value
            if (target != null && file != null) {
                scope.launch { saveZipTo(context, target, file) { briefMessage.value = it } }
            }
        },
    )

    IosSheet(onDismiss = onDismiss, fillHeight = true) {
        feedbackSheetBody(
            dismissesKeyboard, lang, feedbackType, feedbackText,
            state, mediaPicker, documentsPicker, model, onDismiss, scope, context, graph,
            pendingExportFile, showFallback, briefMessage,
        )
    }
    // The value is Unit while showFallback is true and null otherwise, so the fallback panel
    // follows that flag.
    IosPresentation(if (showFallback.value) Unit else null) {
        feedbackFallbackPanel(
            showFallback, context, model, feedbackType, feedbackText, exportLauncher,
            briefMessage,
        )
    }
    // Keyed on the message value, so the effect restarts only when a different string is set;
    // setting the same text again leaves the state unchanged and does not restart it.
    LaunchedEffect(briefMessage.value) { feedbackNoticeEffect(briefMessage) }
}

/**
 * Puts the translated title above the content with 12dp between them, and the same 12dp between
 * the content's children, which fill the width and align to the start.
 */
@Composable
internal fun FeedbackSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = tr(title),
            color = IosPalette.text,
            style = iosText(16, FontWeight.SemiBold),
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The background comes before the click and the padding, so the rounded fill and the tap area both
 * cover the padded pill; the icon has no content description, so accessibility reads only the
 * title.
 */
@Composable
internal fun FeedbackPicker(title: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .background(IosPalette.secondary, RoundedCornerShape(8.dp))
            .iosClick(onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = IosPalette.text)
        Text(tr(title), color = IosPalette.text, style = iosText(14))
    }
}

/**
 * Height 44dp with a 22dp corner radius (half of 44) gives fully rounded capsule ends; when
 * enabled is false, taps are ignored and the label is drawn at 50% alpha.
 */
@Composable
internal fun FeedbackAction(
    title: String,
    confirm: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A confirm button pairs the background color with text color; any other button pairs the
    // theme color with placeholder color.
    val background = if (confirm) IosPalette.background else IosPalette.theme
    Box(
        modifier = modifier
            .height(44.dp)
            .background(background, RoundedCornerShape(22.dp))
            .border(2.dp, IosPalette.line, RoundedCornerShape(22.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = tr(title),
            color = (if (confirm) IosPalette.text else IosPalette.placeholder)
                .copy(alpha = if (enabled) 1f else 0.5f),
            style = iosText(18, FontWeight.SemiBold),
        )
    }
}

/**
 * Each Triple holds a title, a subtitle of examples and an icon; the titles are the values held in
 * feedbackType, including its default.
 */
internal val feedbackTypes = listOf(
    Triple("文件导入问题", "文件格式、导入失败、密码保护等", Icons.Outlined.NoteAdd),
    Triple("阅读体验问题", "翻页动画、图片加载、阅读设置等", Icons.Outlined.MenuBook),
    Triple("漫画管理问题", "漫画集、搜索、分类等", Icons.Outlined.Folder),
    Triple("文件传输问题", "网盘、文件传输等", Icons.Outlined.SwapVert),
    Triple("系统兼容性问题", "设备兼容、系统版本、崩溃等", Icons.Outlined.PhoneIphone),
    Triple("性能问题", "启动速度、内存占用、卡顿等", Icons.Outlined.Speed),
    Triple("其他问题", "其他未分类的问题", Icons.Outlined.HelpOutline),
)
