/*
 * Runs a suspending action and turns any failure into a notice on the model instead of letting it
 * escape.
 */
package com.tordelix.android.ui.cloud

import java.util.concurrent.CancellationException

internal class PerformAction(
    private val block: suspend () -> Unit,
    private val model: CloudViewModel,
) {
    suspend fun run() {
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            model.mutableNotice.value = model.safeMessage(error)
        }
    }
}
