/*
 * Builds the reader's long-press page menu as a context menu whose preview is ReaderMenuContent
 * for the page and whose body holds three tappable rows. Each row first clears the shared menu
 * state, then runs its action. Saving either waits behind a storage permission request or goes
 * straight to saveImage. Sharing launches a system chooser in the given scope and reports the
 * outcome to telemetry. Bookmarking hands off to the caller's callback, and ReaderImageAction lays
 * out every row the same way.
 */
package com.tordelix.android.ui.reader

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.platform.PageImageActions
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.result
import com.tordelix.android.ui.IosContextMenu
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Long-press menu for one reader page offering save, share and bookmark; each action closes the
 * menu before doing anything else.
 */
@Composable
internal fun ReaderPageMenu(
    imageMenuState: MutableState<Page?>,
    graph: AppGraph,
    imageActions: PageImageActions,
    pendingSaveState: MutableState<String?>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    imageScope: CoroutineScope,
    context: Context,
    page: Page,
    onBookmark: () -> Unit,
) {
    // Remembered with no keys, so IosContextMenu gets the same lambda instance on every
    // recomposition; it only nulls the menu state.
    val dismiss = remember { { imageMenuState.value = null } }
    IosContextMenu(
        onDismiss = dismiss,
        preview = { ReaderMenuContent(graph, page) },
        content = {
            ReaderImageAction(
                label = "保存",
                icon = Icons.Outlined.SaveAlt,
                onClick = remember(imageActions, pendingSaveState, page, permission, imageScope, graph) {
                    {
                        // Clearing the state before branching closes the menu even when a
                        // permission dialog is about to appear.
                        imageMenuState.value = null
                        if (imageActions.needsStoragePermission()) {
                            // Remember the page so the save can resume once the permission is granted
                            pendingSaveState.value = page.id
                            // This only starts the system request; the granted or denied Boolean
                            // arrives through the launcher's own callback, not through this
                            // lambda.
                            permission.launch("android.permission.WRITE_EXTERNAL_STORAGE")
                        } else {
                            // No permission is needed, so the save starts at once with the same
                            // scope, actions and graph that the share path uses.
                            saveImage(imageScope, imageActions, graph, page)
                        }
                    }
                },
            )
            ReaderImageAction(
                label = "分享",
                icon = Icons.Outlined.IosShare,
                onClick = remember(imageScope, context, imageActions, page, graph) {
                    {
                        imageMenuState.value = null
                        // The work runs inside imageScope, so it is tied to that scope's lifetime
                        // and the tap handler returns immediately.
                        imageScope.launch {
                            try {
                                val intent = imageActions.shareIntent(page)
                                // A null title gives the system chooser its default heading.
                                context.startActivity(Intent.createChooser(intent, null))
                                // This is tracked only after startActivity returns normally, so
                                // "launched" means the chooser was started, not that anything was
                                // shared.
                                graph.telemetry.track(
                                    Event.IMAGE_ACTION,
                                    "action" to "share",
                                    "result" to "launched",
                                )
                            } catch (cancellation: CancellationException) {
                                // Cancellation is rethrown so the coroutine ends when imageScope
                                // is cancelled, rather than being logged as a share failure and
                                // showing a toast.
                                throw cancellation
                            } catch (error: Exception) {
                                // Any other exception, including ActivityNotFoundException from
                                // startActivity, is recorded through result with the share action
                                // tag before the error toast is shown.
                                graph.telemetry.result(
                                    Event.IMAGE_ACTION,
                                    error,
                                    "action" to "share",
                                )
                                ToastManager.show("无法分享图片，请重试", ToastKind.ERROR)
                            }
                        }
                    }
                },
            )
            ReaderImageAction(
                label = "书签",
                icon = Icons.Outlined.BookmarkBorder,
                onClick = {
                    imageMenuState.value = null
                    onBookmark()
                },
            )
        },
    )
}

/**
 * One row of the page menu: the translated label at the start, the icon at the end; the whole
 * row takes the tap.
 */
@Composable
internal fun ColumnScope.ReaderImageAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The 44 dp minimum height keeps short rows easy to hit, and iosClick comes before padding, so
    // the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).iosClick(onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes all the width left after the icon, which pushes the icon to the row's
        // end.
        Text(tr(label), Modifier.weight(1f), color = IosPalette.text, style = iosText(16))
        // The content description is null because the text label already names the action, so
        // accessibility services skip the icon.
        Icon(icon, null, Modifier.size(22.dp), tint = IosPalette.text)
    }
}
