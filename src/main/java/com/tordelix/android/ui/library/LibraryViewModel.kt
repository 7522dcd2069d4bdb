/*
 * Exposes the comic library to the UI and runs each library change as a fire-and-forget coroutine.
 * Repository flows become StateFlows for the screen, and every mutation goes through perform,
 * which records telemetry on success and turns exceptions into user messages on the events flow. A
 * background collector also watches import tasks and posts a message when one newly fails.
 * Messages use a shared flow with no replay, so text emitted while nothing collects is dropped.
 */
package com.tordelix.android.ui.library

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.newId
import com.tordelix.android.purchase.AccessReason
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * The upstream stays subscribed for 5 seconds after the last collector leaves, so brief gaps
     * such as rotation do not restart it, and an empty list shows until the first emission.
     */
    val comics: StateFlow<List<Comic>> = graph.comics.comics.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val nests: StateFlow<List<Nest>> = graph.comics.nests.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val tasks: StateFlow<List<ImportTask>> = graph.comics.tasks.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val messages = MutableSharedFlow<String>()
    val events: SharedFlow<String> = messages.asSharedFlow()

    init {
        viewModelScope.launch {
            // Null until the first emission, so tasks that had already failed when collection
            // started are never reported.
            var previous: Map<String, String>? = null
            graph.comics.tasks.collect { current ->
                val before = previous
                previous = current.associate { it.id to it.state }
                // Report only tasks that have newly switched to the failed state
                if (before != null) {
                    // Example: a task seen as "running" and then "failed" is reported once, and
                    // later emissions where it is still "failed" stay silent.
                    current.filter { it.state == "failed" && before[it.id] != "failed" }.forEach {
                        messages.emit(it.error ?: "导入失败，请重试")
                    }
                }
            }
        }
    }

    fun import(uris: List<Uri>, nestId: String?) = perform {
        // The enqueue runs only inside the access gate for local import.
        graph.access.run(AccessReason.LOCAL_IMPORT) {
            try {
                graph.importer.enqueue(uris, nestId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                graph.telemetry.result(Event.IMPORT_ENQUEUE, error, "source" to "local", "count" to uris.size)
                throw error
            }
        }
    }

    fun createNest(name: String, comicIds: Set<String> = emptySet(), onCreated: (String) -> Unit = {}) = perform("create_nest") {
        val id = newId()
        // Inserting the nest and moving the comics in one transaction means a failed move leaves
        // no half-filled nest behind.
        graph.comics.database.withTransaction {
            graph.comics.dao.insertNest(Nest(id, name.trim().take(100)))
            comicIds.forEach { graph.comics.move(it, id) }
        }
        // Runs only after the transaction commits, so the callback never receives the id of a
        // rolled-back nest.
        onCreated(id)
    }
    fun renameNest(id: String, name: String) = perform("rename_nest") { graph.comics.dao.renameNest(id, name.trim().take(100)) }
    fun deleteNest(id: String, includingComics: Boolean = false) = perform(if (includingComics) "delete_nest" else "dissolve_nest") {
        // Deletes the comics returned by nestSiblings one by one before removing the nest row,
        // each through the repository's own delete.
        if (includingComics) graph.comics.dao.nestSiblings(id, "").forEach { graph.comics.delete(it.id) }
        graph.comics.dao.deleteNest(id)
    }
    fun clearRecent(id: String) = perform("clear_recent") { graph.comics.dao.clearRecent(id) }

    fun rename(id: String, name: String) = perform("rename") { graph.comics.rename(id, name) }
    fun toggleFavorite(id: String) = perform("favorite") { graph.comics.toggleFavorite(id) }
    fun delete(id: String) = perform("delete") { graph.comics.delete(id) }
    fun move(id: String, nest: String?) = perform("move") { graph.comics.move(id, nest) }
    /**
     * Telemetry reports ids.size as the count, and all moves commit or roll back together.
     */
    fun moveMany(ids: Set<String>, nest: String?) = perform("move", ids.size) { graph.comics.database.withTransaction { ids.forEach { graph.comics.move(it, nest) } } }
    fun deleteMany(ids: Set<String>) = perform("delete", ids.size) { ids.forEach { graph.comics.delete(it) } }
    fun reorder(nestId: String, ids: List<String>) = perform("reorder", ids.size) { graph.comics.reorder(nestId, ids) }
    /**
     * Retries go through the same access gate as a new import, and no library action is tracked.
     */
    fun retry(id: String) = perform { graph.access.run(AccessReason.LOCAL_IMPORT) { graph.importer.retry(id) } }
    fun clearCompleted() = perform { graph.comics.dao.clearCompletedTasks() }

    /**
     * A null action skips telemetry. Cancellation is rethrown so the scope can stop, and any other
     * exception becomes a message, with fixed fallback text when it has none.
     */
    private fun perform(action: String? = null, count: Int = 1, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                action?.let { graph.telemetry.track(Event.LIBRARY_ACTION, "action" to it, "count" to count) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                messages.emit(error.message ?: "操作失败，请重试")
            }
        }
    }
}
