/*
 * Reports and clears the app's caches: the shared Coil image loader's memory and disk caches plus
 * a list of directories built from cacheDir, the WebView cache folders under dataDir, each library
 * entry's reader_cache and the feedback_staging subfolders. Staging folders registered through
 * protectFeedbackSession are left out of that list until released, so they are neither counted nor
 * deleted. clear runs under the mutex, empties the caches on the IO dispatcher, then returns the
 * bytes still left.
 */
package com.tordelix.android.platform

import android.content.Context
import coil3.SingletonImageLoader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppCache(private val context: Context) {
    val mutex = Mutex()
    /**
     * Holds folder names only; being a set, protecting a name twice and releasing it once leaves
     * it unprotected.
     */
    private val activeFeedbackSessions = ConcurrentHashMap.newKeySet<String>()

    fun protectFeedbackSession(directory: File) { activeFeedbackSessions += directory.name }
    fun releaseFeedbackSession(directory: File) { activeFeedbackSessions -= directory.name }

    // Staging directories of feedback sessions still in use are left out.
    private fun managedDirectories(): List<File> = listOf(
        File(context.cacheDir, "feedback_exports"),
        File(context.cacheDir, "sidebar_web"),
        File(context.cacheDir, "page_shares"),
        File(context.applicationInfo.dataDir, "app_webview/Default/Cache"),
        File(context.applicationInfo.dataDir, "app_webview/Default/Code Cache"),
        File(context.applicationInfo.dataDir, "app_webview/Default/GPUCache")
    ) + context.filesDir.resolve("library").listFiles().orEmpty()
        .filter { it.isDirectory }.map { it.resolve("reader_cache") } +
        context.cacheDir.resolve("feedback_staging").listFiles().orEmpty()
            .filter { it.name !in activeFeedbackSessions }

    /**
     * Absent caches and missing or non-directory paths add 0. This does not take the mutex, so it
     * can run during clear.
     */
    suspend fun bytes(): Long = withContext(Dispatchers.IO) {
        val image = SingletonImageLoader.get(context)
        val managed = managedDirectories()
        (image.memoryCache?.size?.toLong() ?: 0) + (image.diskCache?.size ?: 0) +
            managed.sumOf { directoryBytes(it) }
    }

    /**
     * The result can be above zero, for example from protected staging folders or files written
     * after deletion.
     */
    suspend fun clear(): Long = mutex.withLock {
        withContext(Dispatchers.IO) {
            val image = SingletonImageLoader.get(context)
            image.memoryCache?.clear()
            image.diskCache?.clear()
            // Only each folder's contents are deleted; the folder itself stays.
            managedDirectories().forEach { directory ->
                if (directory.exists()) directory.listFiles().orEmpty().forEach {
                    // The first failed deletion throws IllegalStateException and skips the rest;
                    // anything already deleted stays gone.
                    check(it.deleteRecursively()) { "部分缓存未能清理，请重试" }
                }
            }
        }
        bytes()
    }

    /**
     * walkTopDown counts files at every depth.
     */
    private fun directoryBytes(directory: File): Long =
        if (directory.isDirectory) directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        else 0L
}
