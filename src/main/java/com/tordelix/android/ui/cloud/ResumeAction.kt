/*
 * Asks the download queue to resume the download with the given id.
 */
package com.tordelix.android.ui.cloud

internal class ResumeAction(private val model: CloudViewModel, private val id: String) {
    suspend fun run() {
        model.graph.downloads.resume(id)
    }
}
