/*
 * Lays out the attachment part of the feedback form. FeedbackAttachmentField hands the state, both
 * pickers and the model to FeedbackAttachmentSection and composes its section in the caller's
 * column. FeedbackAttachments reads the attachment list from the same state and draws one chip for
 * each entry, with removal going back through the model.
 */
package com.tordelix.android.ui.sidebar

import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * The attachment area (FeedbackAttachmentSection) composed in the caller's column.
 */
@Composable
internal fun ColumnScope.FeedbackAttachmentField(
    state: State<FeedbackState>,
    media: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    documents: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    model: FeedbackViewModel,
) = with(FeedbackAttachmentSection(state, media, documents, model)) { FeedbackSection() }

/**
 * One chip per attachment: its name, its size and a remove mark that goes through model.remove.
 */
@Composable
internal fun FeedbackAttachments(state: State<FeedbackState>, model: FeedbackViewModel) {
    // Needed to format the file size.
    val context = LocalContext.current
    // Reading state.value here recomposes the chips whenever the attachment list changes; an empty
    // list draws nothing.
    state.value.attachments.forEach { attachment ->
        Row(
            Modifier
                .background(IosPalette.secondary, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long names are held to one line of at most 160 dp and end in an ellipsis.
            Text(attachment.name, Modifier.widthIn(max = 160.dp), IosPalette.text, style = iosText(12), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Turns the raw byte count into a short, human-readable size for the device locale.
            Text(Formatter.formatFileSize(context, attachment.bytes), color = IosPalette.placeholder, style = iosText(11))
            // Removal goes by attachment id rather than by position, so two attachments with the
            // same name are removed separately.
            Icon(Icons.Outlined.Close, tr("删除"), Modifier.size(16.dp).iosClick { model.remove(attachment.id) }, tint = IosPalette.text)
        }
    }
}
