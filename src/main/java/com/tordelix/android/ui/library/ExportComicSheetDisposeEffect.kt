/*
 * Cancels the stored export job when the effect leaves composition, so an export does not outlive
 * its sheet.
 */
package com.tordelix.android.ui.library

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal fun DisposableEffectScope.ExportComicSheetDisposeEffect(job: MutableState<Job?>): DisposableEffectResult =
    onDispose {
        (job.value)?.cancel()
    }
