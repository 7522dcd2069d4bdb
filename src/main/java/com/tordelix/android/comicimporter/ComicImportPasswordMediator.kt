/*
 * Suspends an import until the UI answers a password prompt. password() publishes a Request
 * through the request StateFlow and waits on a CompletableDeferred, which finish() completes when
 * its id matches the pending request. The Mutex lets only one prompt be outstanding at a time.
 * Remembered passwords stay in an in-memory map.
 */
package com.tordelix.android.comicimporter

import com.tordelix.core.ComicImportException

import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ComicImportPasswordMediator {
    data class Request(val id: String, val name: String, val incorrect: Boolean)
    private val pending = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = pending.asStateFlow()
    private val guard = Mutex()
    private var answer: CompletableDeferred<Answer>? = null
    private val cache = HashMap<String, CharArray>()
    suspend fun password(id: String, name: String, incorrect: Boolean): CharArray = guard.withLock {
        // Remembered passwords are keyed by extension and the first 10 characters of the base name
        val archiveKey = name.substringAfterLast('.').lowercase(Locale.ROOT) + ':' + name.substringBeforeLast('.').take(10)
        // A cached password is reused unless the caller reports the last one was wrong. A copy is
        // returned so the cached array survives if the caller wipes its own.
        if (!incorrect) cache[archiveKey]?.let { return@withLock it.copyOf() }
        // After a wrong attempt any remembered entry is zeroed and dropped, so it is not offered
        // again.
        cache.remove(archiveKey)?.fill('\u0000')
        val job = CompletableDeferred<Answer>(); answer = job
        // The prompt shows the name without its extension, so "vol01.cbz" becomes "vol01".
        pending.value = Request(id, name.substringBeforeLast('.'), incorrect)
        // The finally block clears the request and deferred on success, cancellation or error.
        try {
            val value = job.await()
            // A null password means the prompt was cancelled and aborts the import by throwing.
            val password = value.password ?: throw ComicImportException("已取消导入")
            if (value.remember) cache[archiveKey] = password.copyOf()
            password
        } finally { pending.value = null; answer = null }
    }
    fun finish(id: String, password: CharArray?, remember: Boolean) {
        // An answer for any other id is discarded and its password zeroed.
        if (pending.value?.id == id) answer?.complete(Answer(password, remember)) else password?.fill('\u0000')
    }
    private data class Answer(val password: CharArray?, val remember: Boolean)
}
