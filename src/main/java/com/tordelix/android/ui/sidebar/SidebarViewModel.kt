/*
 * Drives the sidebar's cache and update panels by publishing one SidebarState through a StateFlow
 * that only this class writes. Construction reads the cache size and, when updates are configured,
 * starts a check. Each action sets its busy flag synchronously, does the work in viewModelScope,
 * and resets that flag in a finally block on every exit path, cancellation included. Every write
 * copies the current value, so fields set by the other action survive.
 */
package com.tordelix.android.ui.sidebar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordelix.android.BuildConfig
import com.tordelix.android.app.AppGraph
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SidebarViewModel(private val graph: AppGraph) : ViewModel() {
    private val mutable = MutableStateFlow(SidebarState())
    val state: StateFlow<SidebarState> = mutable.asStateFlow()

    init {
        refreshCache()
        if (graph.updates.configured) {
            checkUpdate()
        }
    }

    fun refreshCache() {
        viewModelScope.launch {
            // The size is read before the state, so a check that ends meanwhile is not overwritten.
            val bytes = graph.cache.bytes()
            mutable.value = mutable.value.copy(cacheBytes = bytes)
        }
    }

    fun clearCache() {
        // A clear already running makes this call a no-op, so clears never overlap.
        if (mutable.value.clearing) {
            return
        }
        // Set before launching so a second call arriving before the coroutine runs already sees
        // clearing; the error from the previous attempt is dropped.
        mutable.value = mutable.value.copy(clearing = true, cacheError = null)
        viewModelScope.launch {
            try {
                val bytes = graph.cache.clear()
                mutable.value = mutable.value.copy(cacheBytes = bytes)
                graph.telemetry.result(Event.CACHE_CLEAR)
            } catch (cause: CancellationException) {
                // Cancellation is rethrown rather than reported as a failed clear, and the finally
                // block still runs.
                throw cause
            } catch (cause: Exception) {
                graph.telemetry.result(Event.CACHE_CLEAR, cause)
                graph.telemetry.failure("cache", cause)
                mutable.value = mutable.value.copy(cacheError = "部分缓存未能清理，请重试")
            } finally {
                // clearCount rises once per finished attempt, whether it succeeded, failed or was
                // cancelled.
                mutable.value = mutable.value.copy(
                    clearing = false,
                    clearCount = mutable.value.clearCount + 1,
                )
            }
        }
    }

    fun checkUpdate() {
        // Returns early when no update source is configured or a check is running, so repeated
        // calls start at most one check at a time.
        if (!graph.updates.configured || mutable.value.checking) return
        mutable.value = mutable.value.copy(checking = true, updateError = null)
        viewModelScope.launch {
            try {
                val release = graph.updates.latest()
                mutable.value = mutable.value.copy(release = release)
                // A missing release counts as code 0 and yields "latest"; a release code of 42
                // against a VERSION_CODE of 41 yields "found".
                val result = if ((mutable.value.release?.code ?: 0L) > BuildConfig.VERSION_CODE) {
                    "found"
                } else {
                    "latest"
                }
                graph.telemetry.track(Event.UPDATE_CHECK, "result" to result)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                graph.telemetry.result(Event.UPDATE_CHECK, cause)
                graph.telemetry.failure("update", cause)
                mutable.value = mutable.value.copy(updateError = "无法检查更新，请稍后重试")
            } finally {
                // Reset on every exit so a failed or cancelled check does not block later calls.
                mutable.value = mutable.value.copy(checking = false)
            }
        }
    }
}
