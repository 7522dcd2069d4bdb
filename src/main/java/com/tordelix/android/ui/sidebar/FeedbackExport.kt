package com.tordelix.android.ui.sidebar

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.tordelix.android.app.AppGraph
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.telemetry.Event

import java.io.File
import java.util.concurrent.CancellationException

private suspend fun exportFeedback(model: FeedbackViewModel, context: Context, graph: AppGraph, language: AppLanguage, typeState: MutableState<String>, descriptionState: MutableState<String>, exportFileState: MutableState<File?>, fallbackState: MutableState<Boolean>, noticeState: MutableState<String?>) {
    // CancellationException is rethrown before the generic catch, so a cancelled coroutine is not
    // tracked or shown as a feedback failure.
    try {
        val file = model.export(typeState.value, descriptionState.value)
        // The file is stored before the intent is built, so it stays set even when the email route
        // fails.
        exportFileState.value = file; val intent = model.emailIntent(file, typeState.value, descriptionState.value)
        // A null resolve means no app can take the intent; the fallback is raised without showing
        // the chooser.
        if (intent.resolveActivity(context.packageManager) == null) { fallbackState.value = true; graph.telemetry.track(Event.FEEDBACK, "channel" to "email", "result" to "unavailable") }
        else try { context.startActivity(Intent.createChooser(intent, language.text("选择邮件应用"))); graph.telemetry.track(Event.FEEDBACK, "channel" to "email", "result" to "launched") } catch (_: Exception) { fallbackState.value = true; graph.telemetry.track(Event.FEEDBACK, "channel" to "email", "result" to "failure") }
    } catch (error: CancellationException) { throw error } catch (error: Exception) { graph.telemetry.track(Event.FEEDBACK, "result" to "failure"); graph.telemetry.failure("feedback", error); noticeState.value = "无法准备反馈文件，请重试" }
}
