/*
 * While the scope is active, calls model.reading.flush once a minute, starting 60 seconds in. It
 * returns at once when not actively reading.
 */
package com.tordelix.android.ui.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ReadingFlushLoop(
    private val activelyReading: Boolean,
    private val model: ReaderViewModel,
) {
    suspend fun run(scope: CoroutineScope) {
        if (!activelyReading) return
        while (scope.isActive) {
            delay(60_000L)
            model.reading.flush()
        }
    }

}
