/*
 * Renders a closable panel with two actions for handing off feedback: copying a text report to the
 * clipboard, or requesting a save location for a zip file. All state comes from MutableState
 * objects owned by the caller. The panel reads type and description to build the report, and
 * writes fallback and notice. Closing the panel and both actions all set fallback to false.
 */
package com.tordelix.android.ui.sidebar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * Holds state references rather than values, so its writes trigger recomposition wherever those
 * states are read.
 */
private class FeedbackFallbackPanel(
    private val fallback: MutableState<Boolean>,
    private val context: Context,
    private val model: FeedbackViewModel,
    private val type: MutableState<String>,
    private val description: MutableState<String>,
    private val saveZip: ManagedActivityResultLauncher<String, Uri?>,
    private val notice: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Closing only clears fallback; type, description and notice are left as they are.
        IosPanel(onClose = { fallback.value = false }) {
            Text(tr("未找到邮件应用"), color = IosPalette.text, style = iosText(18, FontWeight.SemiBold), modifier = Modifier.padding(24.dp))
            Text(tr("可复制反馈内容或导出附件，发送至 feedback@mail.example。"), color = IosPalette.placeholder, style = iosText(14), modifier = Modifier.padding(horizontal = 24.dp))
            // Equal weights split the row width evenly between the two actions.
            Row(Modifier.padding(24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                IosAction(tr("复制内容"), modifier = Modifier.weight(1f)) {
                    // If getSystemService returns null, the safe call skips the copy, but the
                    // panel still closes and notice is still set.
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("MMReader feedback", model.report(type.value, description.value)))
                    fallback.value = false
                    // feedbackNoticeEffect later shows this as a toast and resets notice to null.
                    notice.value = "反馈内容已复制"
                }
                IosAction(tr("导出附件"), modifier = Modifier.weight(1f)) {
                    // The argument is only the suggested file name; the chosen Uri arrives
                    // asynchronously in the launcher's callback, after this panel has closed.
                    saveZip.launch("MMReader-feedback.zip")
                    fallback.value = false
                }
            }
        }
    }
}

/**
 * The fallback panel: the class above, composed where the caller presents it.
 */
@Composable
internal fun feedbackFallbackPanel(
    fallback: MutableState<Boolean>, context: Context, model: FeedbackViewModel, type: MutableState<String>,
    description: MutableState<String>, saveZip: ManagedActivityResultLauncher<String, Uri?>, notice: MutableState<String?>,
) = FeedbackFallbackPanel(fallback, context, model, type, description, saveZip, notice)()
