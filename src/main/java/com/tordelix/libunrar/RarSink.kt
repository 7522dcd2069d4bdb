/*
 * Callbacks passed to NativeRar.extract; password defaults to null, and entry and image may throw
 * ComicImportException.
 */
package com.tordelix.libunrar

import com.tordelix.core.ComicImportException

interface RarSink {
    fun password(): String? = null

    @Throws(ComicImportException::class)
    fun entry(name: String, size: Long, directory: Boolean): Boolean

    @Throws(ComicImportException::class)
    fun image(name: String, generatedName: String)

    fun checkCancelled()
}
