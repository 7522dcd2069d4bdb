package com.tordelix.android.ui.reader

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.platform.PageImageActions
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.result
import com.tordelix.android.ui.IosContextMenu
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Long-press menu for one reader page offering save and share; each action closes the menu before
 * doing anything else.
 */
internal class ReaderPageMenu(
    private val imageMenuState: MutableState<Page?>,
    private val graph: AppGraph,
    private val imageActions: PageImageActions,
    private val pendingSaveState: MutableState<String>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val imageScope: CoroutineScope,
    private val context: Context,
) {
    @Composable
    operator fun invoke(page: Page) {
        // Remembered so recompositions hand IosContextMenu the same dismiss lambda.
        val dismiss = remember { { imageMenuState.value = null } }
        IosContextMenu(
            onDismiss = dismiss,
            header = { ReaderMenuContent(graph, page) },
            actions = {
                ReaderImageAction(
                    label = "保存",
                    icon = Icons.Outlined.SaveAlt,
                    onClick = remember(imageActions, pendingSaveState, page, permission, imageScope, graph) {
                        {
                            imageMenuState.value = null
                            // When permission is required, the save is not run here; it waits on
                            // the permission launcher's result.
                            if (imageActions.needsStoragePermission()) {
                                // Remember the page so the save can resume once the permission is granted
                                pendingSaveState.value = page.id
                                permission.launch("android.permission.WRITE_EXTERNAL_STORAGE")
                            } else {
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
                            // Runs in imageScope, so the menu is already closed while the intent
                            // is being built.
                            imageScope.launch {
                                try {
                                    val intent = imageActions.shareIntent(page)
                                    context.startActivity(Intent.createChooser(intent, null))
                                    // Tracked only after startActivity returns; "launched" means
                                    // the chooser opened, not that anything was shared.
                                    graph.telemetry.track(
                                        Event.IMAGE_ACTION,
                                        "action" to "share",
                                        "result" to "launched",
                                    )
                                } catch (cancellation: CancellationException) {
                                    // Rethrown so cancelling imageScope stops the coroutine
                                    // instead of being recorded and toasted as a share failure.
                                    throw cancellation
                                } catch (error: Exception) {
                                    graph.telemetry.result(
                                        Event.IMAGE_ACTION,
                                        error,
                                        "action" to "share",
                                    )
                                    // Any other exception from building or launching the intent
                                    // ends here, recorded as a failed share and shown as an error
                                    // toast.
                                    ToastManager.show("无法分享图片，请重试", ToastKind.ERROR)
                                }
                            }
                        }
                    },
                )
            },
        )
    }
}
