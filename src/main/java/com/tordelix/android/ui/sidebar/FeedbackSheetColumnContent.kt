/*
 * Lays out the feedback sheet's body as a scrollable form with four labelled sections, followed by
 * a divider and a bottom row with cancel and send buttons. feedbackSheetBody bundles its arguments
 * into the private class and calls Content inside the caller's ColumnScope, so the form and
 * buttons fill the caller's column. The send button is enabled only when the form is not busy and
 * the description is not blank or there is at least one attachment. Clicking it checks the same
 * condition again, then launches sendFeedback in the caller's scope, passing along the caller's
 * state holders.
 */
package com.tordelix.android.ui.sidebar

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.ui.IosPalette
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the caller's State and MutableState holders themselves rather than copies of their values,
 * so every read in Content sees the current value at composition or click time.
 */
private class FeedbackSheetColumnContent(
    private val scrollDismissesKeyboard: NestedScrollConnection,
    private val language: AppLanguage,
    private val type: MutableState<String>,
    private val description: MutableState<String>,
    private val state: State<FeedbackState>,
    private val media: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    private val documents: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    private val model: FeedbackViewModel,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val graph: AppGraph,
    private val exportFile: MutableState<File?>,
    private val fallback: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {
    /**
     * Declared as a ColumnScope extension so weight(1f) can apply to the parent column: the form
     * takes all leftover height and the button row stays at the bottom.
     */
    @Composable
    fun ColumnScope.Content() {
        // nestedScroll comes before verticalScroll so the connection receives this container's
        // scroll events. Padding comes after it, so the 16dp inset scrolls with the content
        // instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .nestedScroll(scrollDismissesKeyboard)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FeedbackSection("问题类型") {
                FeedbackTypeField(language, type)
            }

            FeedbackSection("问题描述") {
                FeedbackDescriptionField(description)
            }

            FeedbackSection("添加截图或文件") {
                // The section receives both picker launchers and the view model, so picking media
                // or documents is started from here and reported back through state.
                FeedbackAttachmentField(state, media, documents, model)
            }

            FeedbackSection("设备信息") {
                FeedbackDeviceInfo(model)
            }
        }

        // The hairline divider separates the scrolling form from the fixed button row.
        HorizontalDivider(color = IosPalette.line, thickness = 0.5.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is built with enabled set to true, so it can still close the sheet while
            // compression is running.
            FeedbackAction("取消", false, true, Modifier.weight(1f), onDismiss)
            // For example, with busy false, a description of only spaces and one attachment, the
            // button is enabled. With the same blank description and no attachments, it is
            // disabled. While busy, the title shows the compressing label.
            FeedbackAction(
                title = if (state.value.busy) "压缩中..." else "发送反馈",
                confirm = true,
                enabled = !state.value.busy &&
                    (description.value.isNotBlank() || state.value.attachments.isNotEmpty()),
                modifier = Modifier.weight(1f),
                onClick = remember(state, description, scope, model, type, context, graph, language) {
                    {
                        // Sending is ignored while busy or when there is nothing to send.
                        if (!state.value.busy &&
                            (description.value.isNotBlank() || state.value.attachments.isNotEmpty())
                        ) {
                            // The send runs in the scope passed in by the caller, so its lifetime
                            // follows that scope rather than this composable's.
                            scope.launch {
                                sendFeedback(model, context, graph, language, type, description, exportFile, fallback, notice)
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * The sheet's body: the class above, composed in the caller's column.
 */
@Composable
internal fun ColumnScope.feedbackSheetBody(
    scrollDismissesKeyboard: NestedScrollConnection, language: AppLanguage, type: MutableState<String>, description: MutableState<String>,
    state: State<FeedbackState>, media: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    documents: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>, model: FeedbackViewModel, onDismiss: () -> Unit,
    scope: CoroutineScope, context: Context, graph: AppGraph, exportFile: MutableState<File?>, fallback: MutableState<Boolean>, notice: MutableState<String?>,
) = with(FeedbackSheetColumnContent(scrollDismissesKeyboard, language, type, description, state, media, documents, model, onDismiss, scope, context, graph, exportFile, fallback, notice)) { Content() }
