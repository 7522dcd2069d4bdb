/*
 * Builds the scrollable body of the update sheet inside the caller's column: a title, a fixed
 * version line, then one status block chosen from the updater's configuration and the SidebarState
 * holder. The state is read through State.value during composition, so a change to checking,
 * updateError or release recomposes the body into another branch. The retry button hands control
 * to SidebarViewModel.checkUpdate and the download button to the caller's open callback, so this
 * composable starts no work of its own.
 */
package com.tordelix.android.ui.sidebar

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.BuildConfig
import com.tordelix.android.app.AppGraph
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import com.tordelix.android.ui.trFormat

// Update sheet body; `open` is SidebarContent's link opener.
@Composable
internal fun ColumnScope.UpdateSheetContent(
    graph: AppGraph,
    model: SidebarViewModel,
    context: Context,
    state: State<SidebarState>,
    open: (Context, String) -> Unit,
) {
                    // Weight 1f takes the sheet's leftover height so long release notes scroll;
                    // padding after verticalScroll scrolls with the content.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            tr("检查更新"),
                            color = IosPalette.text,
                            style = iosText(18, FontWeight.SemiBold),
                        )
                        Text(
                            "MMReader 0.1.40-alipay-sandbox",
                            color = IosPalette.placeholder,
                            style = iosText(14),
                        )
                        // Branch order matters: an unconfigured updater wins, and a running check
                        // hides any earlier error or release. If no branch matches, only the title
                        // and version line show.
                        when {
                            !graph.updates.configured -> Text(
                                tr("当前预览版尚未开放在线更新，可通过后续提供的APK覆盖安装。"),
                                color = IosPalette.text,
                                style = iosText(14),
                            )
                            // While checking is true, only this line shows, with no retry button
                            // and no release text.
                            state.value.checking -> Text(tr("正在检查更新..."), color = IosPalette.text)
                            state.value.updateError != null -> {
                                // The !! relies on the branch condition having just found
                                // updateError non-null in the same composition read.
                                Text(tr(state.value.updateError!!), color = IosPalette.text)
                                // checkUpdate itself is the click handler; what it then changes in
                                // state decides which branch shows next.
                                IosAction(tr("重试"), onClick = model::checkUpdate)
                            }
                            state.value.release != null -> {
                                // Read once into a local, so the code comparison, the notes and
                                // the download URL all come from one release object.
                                val release = state.value.release!!
                                // For example, with VERSION_CODE 40, a release code of 41 shows
                                // the new-version line with release.name, while a code of 40 or
                                // lower shows the up-to-date text.
                                Text(
                                    if (release.code > BuildConfig.VERSION_CODE) {
                                        trFormat("发现新版本 %s", release.name)
                                    } else {
                                        tr("已是最新版本")
                                    },
                                    color = IosPalette.text,
                                )
                                // Blank notes, including whitespace-only ones, are not shown.
                                if (release.notes.isNotBlank()) {
                                    // Notes are shown as given and are not passed through tr.
                                    Text(release.notes, color = IosPalette.text)
                                }
                                // The download button appears only in the same newer-code case;
                                // its URL goes to the caller's opener along with this context.
                                if (release.code > BuildConfig.VERSION_CODE) {
                                    // fillMaxWidth makes this button span the column, unlike the
                                    // retry button.
                                    IosAction(
                                        tr("下载更新"),
                                        onClick = { open(context, release.downloadUrl) },
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            }
                        }
                    }
}
