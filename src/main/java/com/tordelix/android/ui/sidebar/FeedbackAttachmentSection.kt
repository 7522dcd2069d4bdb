/*
 * Renders the attachment area of a feedback form inside a caller's column: two picker buttons, a
 * limit hint, a wrapping row of current attachments and an optional error line. Every read goes
 * through the shared State holder, so the busy flag and error text reflect the latest
 * FeedbackState on each recomposition or tap. Picked items come back through whatever callbacks
 * the caller registered on the two launchers.
 */
package com.tordelix.android.ui.sidebar

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * Holding the launchers, state and model as fields lets FeedbackSection take no parameters and
 * still be called as an extension on the caller's ColumnScope.
 */
internal class FeedbackAttachmentSection(
    private val state: State<FeedbackState>,
    private val media: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val documents: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val model: FeedbackViewModel
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.FeedbackSection() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Pickers ignore taps while a submission is in progress.
            FeedbackPicker(
                title = "添加图片/视频",
                icon = Icons.Outlined.PhotoLibrary,
                onClick = {
                    if (!state.value.busy) {
                        // Both launchers yield a List<Uri>, so one pick can return several items.
                        media.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                        )
                    }
                }
            )
            FeedbackPicker(
                title = "添加文件",
                icon = Icons.Outlined.Description,
                onClick = {
                    if (!state.value.busy) {
                        documents.launch(arrayOf("*/*"))
                    }
                }
            )
        }
        Text(
            tr("最多8个附件，总大小不超过20MB"),
            color = IosPalette.placeholder,
            style = iosText(11)
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The State holder itself, not a snapshot, is passed on along with the model.
            FeedbackAttachments(state, model)
        }
        // A null error shows nothing; otherwise the text goes through tr before display.
        state.value.error?.let {
            Text(tr(it), color = IosPalette.text, style = iosText(12))
        }
    }
}
