/*
 * Shows the cancel-export confirmation: one callback only clears the confirm flag, and the other
 * cancels any running export job and then dismisses the sheet.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.tordelix.android.ui.IosBottomConfirmation

import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.ExportComicSheetCancelPanel(confirmCancel: MutableState<Boolean>, job: MutableState<Job?>, onDismiss: () -> Unit) {
    IosBottomConfirmation("确定取消导出？", { confirmCancel.value = false }, { (job.value)?.cancel(); onDismiss() })
}
