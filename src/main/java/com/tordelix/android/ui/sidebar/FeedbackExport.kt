/*
 * Turns the feedback form's type and description into an exported file, then offers it to a mail
 * app through a chooser. Every outcome is reported back through the caller's Compose states and a
 * telemetry event rather than a return value. saveZipTo separately copies a staged file to a
 * user-picked document on the IO dispatcher.
 */
package com.tordelix.android.ui.sidebar

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.tordelix.android.app.AppGraph
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.telemetry.Event

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Results land in the states passed in: fallbackState turns true when mail cannot be used, and
 * noticeState gets a message when the export itself throws.
 */
private suspend fun exportFeedback(model: FeedbackViewModel, context: Context, graph: AppGraph, language: AppLanguage, typeState: MutableState<String>, descriptionState: MutableState<String>, exportFileState: MutableState<File?>, fallbackState: MutableState<Boolean>, noticeState: MutableState<String?>) {
    // Cancellation is rethrown before the general Exception catch, so a cancelled coroutine stays
    // cancelled instead of showing the failure notice.
    try {
        val file = model.export(typeState.value, descriptionState.value)
        // exportFileState is set before any mail step, so it still holds the file when
        // fallbackState later turns true.
        exportFileState.value = file; val intent = model.emailIntent(file, typeState.value, descriptionState.value)
        // A null resolveActivity means no installed app handles the intent, so it switches to the
        // fallback without trying to launch.
        if (intent.resolveActivity(context.packageManager) == null) { fallbackState.value = true; graph.telemetry.track(Event.FEEDBACK, "channel" to "email", "result" to "unavailable") }
        else try { context.startActivity(Intent.createChooser(intent, language.text("选择邮件应用"))); graph.telemetry.track(Event.FEEDBACK, "channel" to "email", "result" to "launched") } catch (_: Exception) { fallbackState.value = true; graph.telemetry.track(Event.FEEDBACK, "channel" to "email", "result" to "failure") }
    } catch (error: CancellationException) { throw error } catch (error: Exception) { graph.telemetry.track(Event.FEEDBACK, "result" to "failure"); graph.telemetry.failure("feedback", error); noticeState.value = "无法准备反馈文件，请重试" }
}

// The send button's entry: builds the archive and hands it to a mail app.
internal suspend fun sendFeedback(model: FeedbackViewModel, context: Context, graph: AppGraph, language: AppLanguage, typeState: MutableState<String>, descriptionState: MutableState<String>, exportFileState: MutableState<File?>, fallbackState: MutableState<Boolean>, noticeState: MutableState<String?>) =
    exportFeedback(model, context, graph, language, typeState, descriptionState, exportFileState, fallbackState, noticeState)

/**
 * Copies the staged zip into the document the user picked; onResult gets the notice to show.
 */
internal suspend fun saveZipTo(context: Context, uri: Uri, file: File, onResult: (String) -> Unit) {
    try {
        // Running the copy on the IO dispatcher keeps the caller's thread free. onResult then runs
        // back on the caller's context once withContext returns.
        withContext(Dispatchers.IO) {
            // openOutputStream can return null; error() turns that into an exception, so the catch
            // below reports the export-failed notice.
            val output = context.contentResolver.openOutputStream(uri) ?: error("无法写入所选位置")
            // Both use blocks close their streams even if copyTo throws partway.
            output.use { target -> file.inputStream().use { it.copyTo(target) } }
        }
        onResult("反馈附件已导出")
    } catch (error: CancellationException) { throw error } catch (_: Exception) { onResult("导出失败，请重试") }
}
