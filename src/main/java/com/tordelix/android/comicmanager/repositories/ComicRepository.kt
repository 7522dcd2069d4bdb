/*
 * Keeps the comic library in Room and each comic's files in the file store, and exposes comics,
 * nests and import tasks as DAO flows. Progress and reader-config updates are queued on two
 * unbounded channels. Two coroutines, launched in the given scope on the IO dispatcher, drain
 * them, so each kind of write is applied in the order it was sent. Nest moves and reorders run in
 * database transactions that renumber nestOrder. Deletion and custom covers touch both the DAO and
 * the comic's directory.
 */
package com.tordelix.android.comicmanager.repositories

import android.graphics.Bitmap
import androidx.room.withTransaction
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.comicmanager.models.nowSeconds
import com.tordelix.android.comicmanager.persistence.ComicDao
import com.tordelix.android.comicmanager.persistence.ComicDatabase
import com.tordelix.android.platform.FileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Room-backed comic store; progress and reader-config writes are applied one at a time through channels. */
class ComicRepository(
    val database: ComicDatabase,
    private val files: FileStore,
    scope: CoroutineScope,
) {
    val dao: ComicDao = database.comics()
    val comics: Flow<List<Comic>> = dao.observeComics()
    val nests: Flow<List<Nest>> = dao.observeNests()
    val tasks: Flow<List<ImportTask>> = dao.observeTasks()
    /**
     * With an unlimited channel, trySend does not fail for lack of capacity, so recordProgress and
     * config return without suspending.
     */
    private val progress = Channel<Triple<String, Int, Page?>>(Channel.UNLIMITED)
    private val configs = Channel<Pair<String, ReaderConfig>>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.IO) {
            for ((id, value, page) in progress) {
                // Progress for a comic that no longer exists is dropped.
                val comic = dao.comic(id) ?: continue
                // Clamps into the comic's page range, e.g. 10 pages: 12 becomes 9 and -3 becomes
                // 0; a comic of 0 pages gets 0.
                val clamped = value.coerceAtMost(comic.pageCount - 1).coerceAtLeast(0)
                val updatedAt = nowSeconds()
                // Without a page, only the ordinal and time are written; with one, its sourcePage
                // and sourceStart are stored too.
                if (page == null) {
                    dao.progress(id, clamped, updatedAt)
                } else {
                    dao.progressRow(id, clamped, updatedAt, page.sourcePage, page.sourceStart)
                }
            }
        }
        scope.launch(Dispatchers.IO) {
            for ((id, candidate) in configs) {
                database.withTransaction {
                    // A comic already holding the global config is used ahead of the requested id;
                    // if neither exists, the update is skipped.
                    val global = dao.globalConfigComic() ?: dao.comic(id)
                    if (global == null) return@withTransaction
                    dao.config(global.id, candidate)
                    // This runs in the same transaction as the write above, so both are applied
                    // together or not at all.
                    dao.clearOtherGlobalConfigs(global.id)
                    val nestId = global.nestId
                    if (nestId == null) return@withTransaction
                    // Siblings in the same nest take the new config but keep their own auto-paging duration.
                    dao.nestSiblings(nestId, global.id).forEach { sibling ->
                        dao.config(sibling.id, candidate.copy(autoPagingDuration = sibling.config.autoPagingDuration))
                    }
                }
            }
        }
    }

    fun recordProgress(id: String, ordinal: Int, page: Page? = null) { progress.trySend(Triple(id, ordinal, page)) }
    suspend fun createNest(name: String) { dao.insertNest(Nest(name = name.trim().take(100))) }
    suspend fun rename(id: String, name: String) { dao.rename(id, name.trim().take(300)) }
    suspend fun toggleFavorite(id: String) { dao.toggleFavorite(id) }

    suspend fun move(id: String, nestId: String?) = database.withTransaction {
        // Moving a comic into the nest it already has is a no-op, including null to null.
        if (dao.comic(id)?.nestId == nestId) return@withTransaction
        // Moving out of any nest gives an empty target, so no ordering is kept and the comic's
        // order is cleared.
        val orderedTarget = nestId?.let { dao.nestSiblings(it, id).sortedWith(nestComicOrder) } ?: emptyList()
        // Only keep explicit ordering when the target nest already uses it; the moved comic goes last.
        val hasOrdering = orderedTarget.any { it.nestOrder != null }
        // Members are renumbered from zero in nestComicOrder, closing gaps; for example, three
        // siblings get 0, 1 and 2, and the moved comic gets 3.
        if (hasOrdering) orderedTarget.forEachIndexed { index, comic -> dao.order(comic.id, index.toLong()) }
        dao.moveRow(id, nestId)
        dao.order(id, if (hasOrdering) orderedTarget.size.toLong() else null)
    }

    suspend fun reorder(nestId: String, ids: List<String>) = database.withTransaction {
        val currentIds = dao.nestSiblings(nestId, "").map { it.id }.toSet()
        // Equal sizes plus equal sets rule out duplicates and omissions; for example, [a, a, b]
        // against {a, b, c} fails.
        require(ids.size == currentIds.size && ids.toSet() == currentIds) { "漫画集内容已变化，请重试排序" }
        ids.forEachIndexed { index, id -> dao.order(id, index.toLong()) }
    }
    fun config(id: String, config: ReaderConfig) { configs.trySend(id to config) }
    /**
     * The result is that of deleteRecursively, so false means some files stayed even though the
     * row was deleted.
     */
    suspend fun delete(id: String): Boolean = withContext(Dispatchers.IO) {
        dao.deleteComic(id)
        files.comicDirectory(id).deleteRecursively()
    }

    /** Stores [cover] as the comic's custom cover and points the comic at it. */
    suspend fun setCustomCover(comic: Comic, cover: Bitmap) = withContext(Dispatchers.IO) {
        val directory = files.comicDirectory(comic.id)
        // A random name means the new cover never overwrites the file the comic currently points
        // at.
        val output = File(directory, "custom-cover-${UUID.randomUUID()}.jpg")
        try {
            FileOutputStream(output).use { stream ->
                check(cover.compress(Bitmap.CompressFormat.JPEG, 100, stream))
            }
            // This check comes after the file is written, so if the comic was deleted meanwhile,
            // the catch removes the new file.
            check(dao.comic(comic.id) != null) { "漫画已删除" }
            dao.cover(comic.id, "${comic.id}/${output.name}")
            // The old cover is deleted only when its file name marks it as an earlier custom
            // cover.
            if (comic.coverPath.substringAfterLast('/').startsWith("custom-cover-")) {
                files.resolve(comic.coverPath).delete()
            }
        } catch (throwable: Throwable) {
            // Any failure, including compress returning false, removes the new file before
            // rethrowing.
            output.delete()
            throw throwable
        }
    }
}
