/*
 * Room data-access interface for the nests, comics, pages and import_tasks tables. Methods that
 * return Flow re-emit whenever their table changes, while suspend methods read or write once. Most
 * edits are single-column UPDATE queries, and inserts replace existing rows, except for pages.
 * Three default methods build on the generated queries: config flattens a ReaderConfig into
 * configRow, the shorter config overload reads the stored config and feeds it back through the
 * first, and progress looks up a page before calling progressRow.
 */
package com.tordelix.android.comicmanager.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import kotlinx.coroutines.flow.Flow

@Dao
interface ComicDao {
    @Query("SELECT * FROM nests ORDER BY `order` ASC") fun observeNests(): Flow<List<Nest>>
    /**
     * SQLite sorts NULL lowest, so comics with no `order` come first, newest updatedAt first among
     * them.
     */
    @Query("SELECT * FROM comics ORDER BY `order` ASC, updatedAt DESC") fun observeComics(): Flow<List<Comic>>
    @Query("SELECT * FROM comics WHERE id = :id") suspend fun comic(id: String): Comic?
    @Query("SELECT * FROM comics WHERE source = :source LIMIT 1") suspend fun comicForSource(source: String): Comic?
    @Query("SELECT * FROM comics WHERE nestId = :nestId AND id != :id ORDER BY `order` ASC, updatedAt DESC LIMIT 2") suspend fun nestSiblings(nestId: String, id: String): List<Comic>
    @Query("SELECT * FROM pages WHERE comicId = :id ORDER BY `index`") suspend fun pages(id: String): List<Page>
    @Query("SELECT * FROM pages WHERE comicId = :id ORDER BY `index`") fun observePages(id: String): Flow<List<Page>>
    /**
     * Rows for several comics arrive grouped by comicId, each group in page order; an empty ids
     * list gives an empty list.
     */
    @Query("SELECT * FROM pages WHERE comicId IN (:ids) ORDER BY comicId, `index`") fun observeReaderPages(ids: List<String>): Flow<List<Page>>
    @Query("SELECT * FROM import_tasks ORDER BY updatedAt DESC") fun observeTasks(): Flow<List<ImportTask>>
    /**
     * Emits null while no task has this id, and emits again if one is later inserted.
     */
    @Query("SELECT * FROM import_tasks WHERE id = :id") fun observeTask(id: String): Flow<ImportTask?>
    @Query("SELECT * FROM import_tasks WHERE id = :id") suspend fun task(id: String): ImportTask?
    @Query("SELECT * FROM import_tasks WHERE state = 'pending' ORDER BY updatedAt ASC") suspend fun pendingTasks(): List<ImportTask>
    /**
     * Returns a row count instead of a Boolean; zero means no nest with this id.
     */
    @Query("SELECT COUNT(*) FROM nests WHERE id = :id") suspend fun nestExists(id: String): Int
    /**
     * If several comics have applyToAll set, the most recently updated one wins.
     */
    @Query("SELECT * FROM comics WHERE reader_applyToAll = 1 ORDER BY updatedAt DESC LIMIT 1") suspend fun globalConfigComic(): Comic?
    @Query("SELECT COUNT(*) FROM comics") suspend fun count(): Int

    /**
     * A comic with an existing primary key is replaced instead of raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertComic(comic: Comic)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertNest(nest: Nest)
    /**
     * Uses the default ABORT strategy, so a page that clashes with an existing key makes the
     * insert throw.
     */
    @Insert suspend fun insertPages(pages: List<Page>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertTask(task: ImportTask)
    @Update suspend fun updateComic(comic: Comic)
    /**
     * Flips a 0/1 flag in one statement: 1 becomes 0 and 0 becomes 1.
     */
    @Query("UPDATE comics SET favorite = 1 - favorite WHERE id = :id") suspend fun toggleFavorite(id: String)
    @Query("UPDATE comics SET nestBookmark = 1 - nestBookmark WHERE id = :id") suspend fun toggleBookmark(id: String)
    /**
     * A null position moves the comic into the unordered group that observeComics lists first.
     */
    @Query("UPDATE comics SET `order` = :position WHERE id = :id") suspend fun order(id: String, position: Long?)
    /**
     * Clearing `order` means a moved comic lands among the unordered comics of its new nest.
     */
    @Query("UPDATE comics SET nestId = :nestId, `order` = null WHERE id = :id") suspend fun moveRow(id: String, nestId: String?)
    /**
     * Clears all four reading-position columns but leaves updatedAt, so list order is unchanged.
     */
    @Query("UPDATE comics SET readingPageIndex = NULL, readingPageOffset = NULL, readingSourcePage = NULL, readingSourceOffset = NULL WHERE id = :id") suspend fun clearRecent(id: String)
    @Query("DELETE FROM comics WHERE id = :id") suspend fun deleteComic(id: String)
    @Query("DELETE FROM nests WHERE id = :id") suspend fun deleteNest(id: String)
    @Query("UPDATE nests SET name = :name WHERE id = :id") suspend fun renameNest(id: String, name: String)
    @Query("UPDATE comics SET title = :title WHERE id = :id") suspend fun rename(id: String, title: String)
    @Query("UPDATE comics SET coverPath = :path WHERE id = :id") suspend fun cover(id: String, path: String)
    @Query("DELETE FROM import_tasks WHERE state = 'completed'") suspend fun clearCompletedTasks()
    /**
     * error defaults to null, so a call without one also wipes any earlier error message.
     */
    @Query("UPDATE import_tasks SET state = :state, progress = :progress, error = :error WHERE id = :id") suspend fun taskState(id: String, state: String, progress: Int, error: String? = null)
    @Query("""
        UPDATE comics SET
            reader_pageMode = :mode,
            reader_orientation = :orientation,
            reader_background = :background,
            reader_showInfo = :showInfo,
            reader_allTapNext = :allTapNext,
            reader_animated = :animated,
            reader_applyToAll = :applyToAll,
            reader_autoPagingDuration = :duration,
            reader_autoPages = :autoPages,
            reader_autoSplitHorizontalPages = :split,
            reader_splitVersion = :version,
            reader_borderTrimMode = :trim,
            reader_webtoonContentWidthRatio = :width
        WHERE id = :id
        """)
    /**
     * Each parameter is written to the matching reader_ column; callers normally go through
     * config.
     */
    suspend fun configRow(
        id: String,
        mode: Int,
        orientation: Int,
        background: Int,
        showInfo: Boolean,
        allTapNext: Boolean,
        animated: Boolean,
        applyToAll: Boolean,
        duration: Float,
        autoPages: Boolean,
        split: Boolean,
        version: String?,
        trim: String,
        width: Float
    )
    /**
     * Writes only readingPageIndex and the source position, together with the timestamp that
     * drives the updatedAt ordering.
     */
    @Query("UPDATE comics SET readingPageIndex = :ordinal, readingSourcePage = :source, readingSourceOffset = :offset, updatedAt = :time WHERE id = :id") suspend fun progressRow(id: String, ordinal: Int, time: Long, source: Int?, offset: Double?)
    /**
     * Leaves the owner row alone, so after this runs only the owner can still have applyToAll set.
     */
    @Query("UPDATE comics SET reader_applyToAll = 0 WHERE id <> :owner") suspend fun clearOtherGlobalConfigs(owner: String)

    /**
     * The content width is clamped before it is stored: 0.4 becomes 0.55, 1.3 becomes 1.0, and 0.8
     * stays 0.8.
     */
    suspend fun config(id: String, value: ReaderConfig): Unit = configRow(
        id, value.pageMode, value.orientation, value.background, value.showInfo, value.allTapNext,
        value.animated, value.applyToAll, value.autoPagingDuration, value.autoPages,
        value.autoSplitHorizontalPages, value.splitVersion, value.borderTrimMode,
        value.webtoonContentWidthRatio.coerceIn(0.55f, 1f)
    )
    /**
     * Reads the stored config and changes only the given fields, so fields such as autoPages or
     * borderTrimMode keep their saved values. If the comic or its config is missing, nothing is
     * written.
     */
    suspend fun config(id: String, mode: Int, orientation: Int, background: Int, showInfo: Boolean, allTapNext: Boolean, animated: Boolean, applyToAll: Boolean, duration: Float): Unit = comic(id)?.config?.copy(pageMode = mode, orientation = orientation, background = background, showInfo = showInfo, allTapNext = allTapNext, animated = animated, applyToAll = applyToAll, autoPagingDuration = duration)?.let { config(id, it) } ?: Unit
    suspend fun progress(id: String, ordinal: Int, time: Long) {
        // An ordinal past the last page gives null. For example, with 10 pages, ordinal 12 stores
        // null source page and offset.
        val page = pages(id).getOrNull(ordinal)
        progressRow(id, ordinal, time, page?.sourcePage, page?.sourceStart)
    }
}
