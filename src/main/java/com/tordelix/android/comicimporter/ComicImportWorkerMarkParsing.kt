package com.tordelix.android.comicimporter

/**
 * This records the task as "parsing" with the given progress.
 */
suspend fun ComicImportWorker.markParsing(id: String, progress: Int) {
    dao.taskState(id, "parsing", progress)
}
