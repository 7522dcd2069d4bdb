package com.tordelix.android.ui.reader

import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.platform.PageImageActions
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.result
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves the page image, records the outcome in telemetry and reports it with a toast;
// cancellation is rethrown so the coroutine can stop normally.
internal suspend fun saveImageRoutine(imageActions: PageImageActions, page: Page, graph: AppGraph) {
    try {
        imageActions.save(page)
        // Reached only if save returned without throwing; the null error marks this result as a
        // success.
        graph.telemetry.result(Event.IMAGE_ACTION, null, "action" to "save")
        ToastManager.show("图片已保存到相册", ToastKind.SUCCESS)
    } catch (e: CancellationException) {
        // Must precede the Exception catch, or cancellation would be recorded and shown as a
        // failed save.
        throw e
    } catch (e: Exception) {
        graph.telemetry.result(Event.IMAGE_ACTION, e, "action" to "save")
        graph.telemetry.failure("reader", e)
        ToastManager.show("保存失败，请检查权限和可用空间后重试", ToastKind.ERROR)
    }
}

// Starts saveImageRoutine in scope, so a menu action can save without suspending.
internal fun saveImage(scope: CoroutineScope, actions: PageImageActions, graph: AppGraph, page: Page) {
    scope.launch { saveImageRoutine(actions, page, graph) }
}
