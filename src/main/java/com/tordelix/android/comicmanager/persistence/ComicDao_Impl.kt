/*
 * Stores and reads the comic library's four tables (comics, pages, import_tasks and nests) through
 * Room on a RoomDatabase. Whole entities are written by adapters built once in init. Each adapter
 * turns the entity's fields into positional SQL parameters. Narrow UPDATE and DELETE methods
 * change a few columns of one row, keyed by id. One-shot reads run through performSuspending, and
 * observe methods return a Flow from createFlow that runs its query again whenever a named table
 * changes. Writes pass isReadOnly false and inTransaction true, and reads pass isReadOnly true and
 * inTransaction false.
 */
package com.tordelix.android.comicmanager.persistence

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ComicDao over the given RoomDatabase. db is the only outside state this class holds.
 * Every method hands db to performSuspending or createFlow, which supply the connection the SQL
 * runs on. The five adapters are created once in init and then reused by every insert and update
 * call on this instance.
 */
public class ComicDao_Impl(
  private val db: RoomDatabase,
) : ComicDao {
  /**
   * Writes a whole Comic as one comics row, including every field of its ReaderConfig. Because the
   * statement is INSERT OR REPLACE, a row that clashes with the new one on a primary key or unique
   * column is removed first. Inserting a comic whose id is already stored therefore overwrites
   * that row instead of failing.
   */
  private val insertAdapterOfComic: EntityInsertAdapter<Comic>

  /**
   * Writes Page rows with the same replace-on-conflict rule. insertPages passes a whole list
   * through it in one transaction.
   */
  private val insertAdapterOfPage: EntityInsertAdapter<Page>

  /**
   * Writes ImportTask rows with replace-on-conflict. Inserting a task with a known id resets every
   * column of that task, including state, progress and error.
   */
  private val insertAdapterOfImportTask: EntityInsertAdapter<ImportTask>

  /**
   * Writes Nest rows with replace-on-conflict, so a repeated id overwrites the stored name and
   * createdAt.
   */
  private val insertAdapterOfNest: EntityInsertAdapter<Nest>

  /**
   * Rewrites every column of a comics row that already exists, found by id. Unlike the insert
   * adapter it never creates a row. UPDATE OR ABORT stops the statement and undoes its own changes
   * if a constraint fails, and the exception reaches the caller.
   */
  private val updateAdapterOfComic: EntityDeleteOrUpdateAdapter<Comic>

  /**
   * Each adapter object pairs its SQL text with a bind function. Each placeholder number must line
   * up with the column at the same position in the SQL. Adding or removing a column means changing
   * three things together: the column list, the count of question marks, and the numbers in bind.
   * If they get out of step, values land in the wrong columns.
   */
  init {
    this.insertAdapterOfComic = object : EntityInsertAdapter<Comic>() {
      // The list has 28 columns and 28 placeholders. Columns 16 to 28 carry the reader_ prefix and
      // hold the fields of entity.config, stored flat in the same comics row rather than in a
      // table of their own.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `comics` (`id`,`title`,`author`,`format`,`coverPath`,`pageCount`,`createdAt`,`lastReadAt`,`lastReadPageIndex`,`favorite`,`nestId`,`nestOrder`,`readingSourcePage`,`readingSourceOffset`,`sourceDriveFile`,`reader_pageMode`,`reader_autoPages`,`reader_autoSplitHorizontalPages`,`reader_splitVersion`,`reader_borderTrimMode`,`reader_webtoonContentWidthRatio`,`reader_orientation`,`reader_background`,`reader_showInfo`,`reader_allTapNext`,`reader_animated`,`reader_applyToAll`,`reader_autoPagingDuration`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers start at 1 and follow the column list exactly. Non-null fields are bound
      // directly. Nullable fields go through a null check and bind SQL NULL when absent. Kotlin
      // Booleans become the integers 1 or 0, because SQLite has no separate boolean type.
      protected override fun bind(statement: SQLiteStatement, entity: Comic) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.format)
        statement.bindText(5, entity.coverPath)
        // The Int is widened to Long because the integer bind takes a Long. Widening never changes
        // the value, so 250 pages is stored as 250.
        statement.bindLong(6, entity.pageCount.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.lastReadAt)
        statement.bindLong(9, entity.lastReadPageIndex.toLong())
        // true is stored as 1 and false as 0. The readers below treat any non-zero value as true.
        val _tmp: Int = if (entity.favorite) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        // The nullable value is read once into a local, so the null check and the bind use the
        // same value. A null nestId is stored as SQL NULL, which nestSiblings' equality test never
        // matches, so such a comic belongs to no nest.
        val _tmpNestId: String? = entity.nestId
        if (_tmpNestId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNestId)
        }
        // nestOrder is already a Long? and is bound unchanged. Null is stored as NULL and read
        // back as null.
        val _tmpNestOrder: Long? = entity.nestOrder
        if (_tmpNestOrder == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpNestOrder)
        }
        // readingSourcePage is an Int? widened to Long when present. Null keeps the column NULL,
        // so a reader can tell "no source page" apart from page 0.
        val _tmpReadingSourcePage: Int? = entity.readingSourcePage
        if (_tmpReadingSourcePage == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpReadingSourcePage.toLong())
        }
        // readingSourceOffset is a Double? bound as REAL. Null stays NULL rather than becoming
        // 0.0.
        val _tmpReadingSourceOffset: Double? = entity.readingSourceOffset
        if (_tmpReadingSourceOffset == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpReadingSourceOffset)
        }
        // sourceDriveFile NULL means the comic has no source. comicForSource compares with =,
        // which never matches a NULL column.
        val _tmpSourceDriveFile: String? = entity.sourceDriveFile
        if (_tmpSourceDriveFile == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSourceDriveFile)
        }
        // From here the ReaderConfig fields fill columns 16 to 28. They follow the same order in
        // which the readers below pass the values to ReaderConfig's constructor: pageMode,
        // autoPages, autoSplitHorizontalPages, splitVersion, borderTrimMode,
        // webtoonContentWidthRatio, orientation, background, showInfo, allTapNext, animated,
        // applyToAll, autoPagingDuration.
        statement.bindLong(16, entity.config.pageMode.toLong())
        val _tmp_1: Int = if (entity.config.autoPages) 1 else 0
        statement.bindLong(17, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.config.autoSplitHorizontalPages) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        // splitVersion is the only ReaderConfig field that may be NULL. The other twelve reader_
        // columns are always bound with a value.
        val _tmpSplitVersion: String? = entity.config.splitVersion
        if (_tmpSplitVersion == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpSplitVersion)
        }
        statement.bindText(20, entity.config.borderTrimMode)
        // The Float is widened to Double for the REAL column. For example, 0.8f is stored as
        // 0.800000011920929, and the readers' toFloat() turns that back into exactly 0.8f, so a
        // write followed by a read keeps the value.
        statement.bindDouble(21, entity.config.webtoonContentWidthRatio.toDouble())
        statement.bindLong(22, entity.config.orientation.toLong())
        statement.bindLong(23, entity.config.background.toLong())
        val _tmp_3: Int = if (entity.config.showInfo) 1 else 0
        statement.bindLong(24, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.config.allTapNext) 1 else 0
        statement.bindLong(25, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.config.animated) 1 else 0
        statement.bindLong(26, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.config.applyToAll) 1 else 0
        statement.bindLong(27, _tmp_6.toLong())
        // autoPagingDuration takes the same Float-to-Double path. This is the last column, number
        // 28, matching the last placeholder.
        statement.bindDouble(28, entity.config.autoPagingDuration.toDouble())
      }
    }
    this.insertAdapterOfPage = object : EntityInsertAdapter<Page>() {
      // `index` is quoted because INDEX is an SQL keyword. Every query that names this column,
      // including the ORDER BY clauses in pages, observePages and observeReaderPages, quotes it
      // the same way.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pages` (`id`,`comicId`,`index`,`path`,`width`,`height`,`bookmarked`,`sourcePage`,`sourceStart`,`sourceEnd`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // index is already a Long and is bound unchanged. width and height are widened from Int, and
      // bookmarked becomes 1 or 0. The three source fields may each be NULL on their own, so a
      // page can carry a sourcePage without sourceStart or sourceEnd.
      protected override fun bind(statement: SQLiteStatement, entity: Page) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.comicId)
        statement.bindLong(3, entity.index)
        statement.bindText(4, entity.path)
        statement.bindLong(5, entity.width.toLong())
        statement.bindLong(6, entity.height.toLong())
        val _tmp: Int = if (entity.bookmarked) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // sourcePage, sourceStart and sourceEnd are checked one by one. Any mix of present and
        // absent values is stored as given and read back the same way.
        val _tmpSourcePage: Int? = entity.sourcePage
        if (_tmpSourcePage == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSourcePage.toLong())
        }
        val _tmpSourceStart: Double? = entity.sourceStart
        if (_tmpSourceStart == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpSourceStart)
        }
        val _tmpSourceEnd: Double? = entity.sourceEnd
        if (_tmpSourceEnd == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpSourceEnd)
        }
      }
    }
    this.insertAdapterOfImportTask = object : EntityInsertAdapter<ImportTask>() {
      // Nine columns and nine placeholders. nestId, sourceDriveFile and error are the nullable
      // ones.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `import_tasks` (`id`,`sourceUri`,`displayName`,`nestId`,`sourceDriveFile`,`state`,`progress`,`error`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // state is stored as free text. pendingTasks and clearCompletedTasks compare it with the
      // literals 'completed' and 'failed', so a task counts as finished only when it holds exactly
      // one of those strings.
      protected override fun bind(statement: SQLiteStatement, entity: ImportTask) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceUri)
        statement.bindText(3, entity.displayName)
        val _tmpNestId: String? = entity.nestId
        if (_tmpNestId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNestId)
        }
        val _tmpSourceDriveFile: String? = entity.sourceDriveFile
        if (_tmpSourceDriveFile == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceDriveFile)
        }
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.progress.toLong())
        // A null error is stored as NULL. taskState can later set it to text or back to NULL.
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpError)
        }
        // createdAt is the sort key for observeTasks (newest first) and pendingTasks (oldest
        // first).
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.insertAdapterOfNest = object : EntityInsertAdapter<Nest>() {
      // Three columns. createdAt is what observeNests sorts on.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `nests` (`id`,`name`,`createdAt`) VALUES (?,?,?)"

      // All three Nest fields are non-null, so no null branches are needed.
      protected override fun bind(statement: SQLiteStatement, entity: Nest) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
      }
    }
    this.updateAdapterOfComic = object : EntityDeleteOrUpdateAdapter<Comic>() {
      // The 28 SET columns match the insert list one for one. The trailing WHERE adds a 29th
      // placeholder for the key, so the update binds one more parameter than the insert.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `comics` SET `id` = ?,`title` = ?,`author` = ?,`format` = ?,`coverPath` = ?,`pageCount` = ?,`createdAt` = ?,`lastReadAt` = ?,`lastReadPageIndex` = ?,`favorite` = ?,`nestId` = ?,`nestOrder` = ?,`readingSourcePage` = ?,`readingSourceOffset` = ?,`sourceDriveFile` = ?,`reader_pageMode` = ?,`reader_autoPages` = ?,`reader_autoSplitHorizontalPages` = ?,`reader_splitVersion` = ?,`reader_borderTrimMode` = ?,`reader_webtoonContentWidthRatio` = ?,`reader_orientation` = ?,`reader_background` = ?,`reader_showInfo` = ?,`reader_allTapNext` = ?,`reader_animated` = ?,`reader_applyToAll` = ?,`reader_autoPagingDuration` = ? WHERE `id` = ?"

      // Parameters 1 to 28 are bound exactly as in insertAdapterOfComic's bind. A column added to
      // one bind function has to be added to the other at the same position.
      protected override fun bind(statement: SQLiteStatement, entity: Comic) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.format)
        statement.bindText(5, entity.coverPath)
        statement.bindLong(6, entity.pageCount.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.lastReadAt)
        statement.bindLong(9, entity.lastReadPageIndex.toLong())
        val _tmp: Int = if (entity.favorite) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpNestId: String? = entity.nestId
        if (_tmpNestId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNestId)
        }
        val _tmpNestOrder: Long? = entity.nestOrder
        if (_tmpNestOrder == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpNestOrder)
        }
        val _tmpReadingSourcePage: Int? = entity.readingSourcePage
        if (_tmpReadingSourcePage == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpReadingSourcePage.toLong())
        }
        val _tmpReadingSourceOffset: Double? = entity.readingSourceOffset
        if (_tmpReadingSourceOffset == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpReadingSourceOffset)
        }
        val _tmpSourceDriveFile: String? = entity.sourceDriveFile
        if (_tmpSourceDriveFile == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSourceDriveFile)
        }
        statement.bindLong(16, entity.config.pageMode.toLong())
        val _tmp_1: Int = if (entity.config.autoPages) 1 else 0
        statement.bindLong(17, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.config.autoSplitHorizontalPages) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        val _tmpSplitVersion: String? = entity.config.splitVersion
        if (_tmpSplitVersion == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpSplitVersion)
        }
        statement.bindText(20, entity.config.borderTrimMode)
        statement.bindDouble(21, entity.config.webtoonContentWidthRatio.toDouble())
        statement.bindLong(22, entity.config.orientation.toLong())
        statement.bindLong(23, entity.config.background.toLong())
        val _tmp_3: Int = if (entity.config.showInfo) 1 else 0
        statement.bindLong(24, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.config.allTapNext) 1 else 0
        statement.bindLong(25, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.config.animated) 1 else 0
        statement.bindLong(26, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.config.applyToAll) 1 else 0
        statement.bindLong(27, _tmp_6.toLong())
        statement.bindDouble(28, entity.config.autoPagingDuration.toDouble())
        // Parameter 29 is the WHERE key, taken from the same entity.id as parameter 1. The row is
        // found by its id and that id is rewritten to the same value. A Comic whose id is not in
        // the table matches no row, and nothing changes.
        statement.bindText(29, entity.id)
      }
    }
  }

  /**
   * Runs the comic insert in a write transaction (isReadOnly false, inTransaction true). After it
   * commits, every flow that watches comics runs its query again and emits.
   */
  public override suspend fun insertComic(comic: Comic): Unit = performSuspending(db, false, true)
      { _connection ->
    insertAdapterOfComic.insert(_connection, comic)
  }

  /**
   * The whole list is inserted inside one transaction. If one page fails, the exception leaves the
   * block and the transaction is rolled back, so no page from this call stays stored. An empty
   * list writes nothing.
   */
  public override suspend fun insertPages(pages: List<Page>): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfPage.insert(_connection, pages)
  }

  /**
   * Stores one import task in a write transaction. Observers of import_tasks, such as observeTasks
   * and observeTask, emit again afterwards.
   */
  public override suspend fun insertTask(task: ImportTask): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfImportTask.insert(_connection, task)
  }

  /**
   * Stores one nest in a write transaction. observeNests emits again afterwards.
   */
  public override suspend fun insertNest(nest: Nest): Unit = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfNest.insert(_connection, nest)
  }

  /**
   * handle returns how many rows changed, and that number is dropped here. Updating a comic that
   * is not stored is therefore a silent no-op, not an error.
   */
  public override suspend fun updateComic(comic: Comic): Unit = performSuspending(db, false, true) {
      _connection ->
    updateAdapterOfComic.handle(_connection, comic)
  }

  /**
   * Emits the full comics list, newest createdAt first. A change to any comic produces a complete
   * new list, not a diff, and an empty table emits an empty list.
   */
  public override fun observeComics(): Flow<List<Comic>> {
    val _sql: String = "SELECT * FROM comics ORDER BY createdAt DESC"
    // false means the query is not wrapped in a transaction. arrayOf("comics") names the only
    // table whose changes make the flow run again, so writes to pages or nests do not cause a new
    // emission here.
    return createFlow(db, false, arrayOf("comics")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row read throws, so
      // no prepared statement is left open on the connection.
      try {
        // Column positions are looked up once, before the row loop, and reused for every row.
        // getColumnIndexOrThrow fails if the SELECT * result lacks a name. A column renamed in the
        // schema but not here therefore fails on the first query rather than reading the wrong
        // data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfLastReadPageIndex: Int = getColumnIndexOrThrow(_stmt, "lastReadPageIndex")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfNestOrder: Int = getColumnIndexOrThrow(_stmt, "nestOrder")
        val _columnIndexOfReadingSourcePage: Int = getColumnIndexOrThrow(_stmt, "readingSourcePage")
        val _columnIndexOfReadingSourceOffset: Int = getColumnIndexOrThrow(_stmt,
            "readingSourceOffset")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfPageMode: Int = getColumnIndexOrThrow(_stmt, "reader_pageMode")
        val _columnIndexOfAutoPages: Int = getColumnIndexOrThrow(_stmt, "reader_autoPages")
        val _columnIndexOfAutoSplitHorizontalPages: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoSplitHorizontalPages")
        val _columnIndexOfSplitVersion: Int = getColumnIndexOrThrow(_stmt, "reader_splitVersion")
        val _columnIndexOfBorderTrimMode: Int = getColumnIndexOrThrow(_stmt, "reader_borderTrimMode")
        val _columnIndexOfWebtoonContentWidthRatio: Int = getColumnIndexOrThrow(_stmt,
            "reader_webtoonContentWidthRatio")
        val _columnIndexOfOrientation: Int = getColumnIndexOrThrow(_stmt, "reader_orientation")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "reader_background")
        val _columnIndexOfShowInfo: Int = getColumnIndexOrThrow(_stmt, "reader_showInfo")
        val _columnIndexOfAllTapNext: Int = getColumnIndexOrThrow(_stmt, "reader_allTapNext")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "reader_animated")
        val _columnIndexOfApplyToAll: Int = getColumnIndexOrThrow(_stmt, "reader_applyToAll")
        val _columnIndexOfAutoPagingDuration: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoPagingDuration")
        // A new list is built on every run of the query, and that list is what the flow emits.
        val _result: MutableList<Comic> = mutableListOf()
        // step moves to the next row and returns false after the last one. An empty table skips
        // the loop entirely.
        while (_stmt.step()) {
          val _item: Comic
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpCoverPath: String
          _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          val _tmpPageCount: Int
          // Integers come back as Long and are narrowed with toInt(). Stored values beyond Int
          // range wrap: for example, 4294967297 would read as 1.
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpLastReadPageIndex: Int
          _tmpLastReadPageIndex = _stmt.getLong(_columnIndexOfLastReadPageIndex).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          // Any non-zero stored integer reads as true. For example, 2 gives true and 0 gives
          // false.
          _tmpFavorite = _tmp != 0
          // Nullable columns are tested with isNull first and mapped to Kotlin null. The non-null
          // columns above are read directly, with no such test.
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpNestOrder: Long?
          if (_stmt.isNull(_columnIndexOfNestOrder)) {
            _tmpNestOrder = null
          } else {
            _tmpNestOrder = _stmt.getLong(_columnIndexOfNestOrder)
          }
          val _tmpReadingSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfReadingSourcePage)) {
            _tmpReadingSourcePage = null
          } else {
            _tmpReadingSourcePage = _stmt.getLong(_columnIndexOfReadingSourcePage).toInt()
          }
          val _tmpReadingSourceOffset: Double?
          if (_stmt.isNull(_columnIndexOfReadingSourceOffset)) {
            _tmpReadingSourceOffset = null
          } else {
            _tmpReadingSourceOffset = _stmt.getDouble(_columnIndexOfReadingSourceOffset)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          // From here the reader_ columns are read one by one and gathered into a ReaderConfig
          // below.
          val _tmpPageMode: Int
          _tmpPageMode = _stmt.getLong(_columnIndexOfPageMode).toInt()
          val _tmpAutoPages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoPages).toInt()
          _tmpAutoPages = _tmp_1 != 0
          val _tmpAutoSplitHorizontalPages: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoSplitHorizontalPages).toInt()
          _tmpAutoSplitHorizontalPages = _tmp_2 != 0
          val _tmpSplitVersion: String?
          if (_stmt.isNull(_columnIndexOfSplitVersion)) {
            _tmpSplitVersion = null
          } else {
            _tmpSplitVersion = _stmt.getText(_columnIndexOfSplitVersion)
          }
          val _tmpBorderTrimMode: String
          _tmpBorderTrimMode = _stmt.getText(_columnIndexOfBorderTrimMode)
          val _tmpWebtoonContentWidthRatio: Float
          // The REAL value is narrowed to Float, which restores the exact Float that was written,
          // as in the 0.8f example in the insert bind.
          _tmpWebtoonContentWidthRatio =
              _stmt.getDouble(_columnIndexOfWebtoonContentWidthRatio).toFloat()
          val _tmpOrientation: Int
          _tmpOrientation = _stmt.getLong(_columnIndexOfOrientation).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpShowInfo: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowInfo).toInt()
          _tmpShowInfo = _tmp_3 != 0
          val _tmpAllTapNext: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllTapNext).toInt()
          _tmpAllTapNext = _tmp_4 != 0
          val _tmpAnimated: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAnimated).toInt()
          _tmpAnimated = _tmp_5 != 0
          val _tmpApplyToAll: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfApplyToAll).toInt()
          _tmpApplyToAll = _tmp_6 != 0
          val _tmpAutoPagingDuration: Float
          _tmpAutoPagingDuration = _stmt.getDouble(_columnIndexOfAutoPagingDuration).toFloat()
          // Arguments are passed by position. Two Booleans swapped here would still compile but
          // would quietly exchange two settings, so the order must follow ReaderConfig's
          // constructor.
          val _tmpConfig: ReaderConfig
          _tmpConfig = ReaderConfig(_tmpPageMode, _tmpAutoPages, _tmpAutoSplitHorizontalPages,
              _tmpSplitVersion, _tmpBorderTrimMode, _tmpWebtoonContentWidthRatio, _tmpOrientation,
              _tmpBackground, _tmpShowInfo, _tmpAllTapNext, _tmpAnimated, _tmpApplyToAll,
              _tmpAutoPagingDuration)
          // Comic is also built by position, with the assembled ReaderConfig passed last. Its
          // argument order has to match Comic's constructor for the same reason.
          _item = Comic(_tmpId,_tmpTitle,_tmpAuthor,_tmpFormat,_tmpCoverPath,_tmpPageCount,
              _tmpCreatedAt,_tmpLastReadAt,_tmpLastReadPageIndex,_tmpFavorite,_tmpNestId,
              _tmpNestOrder,_tmpReadingSourcePage,_tmpReadingSourceOffset,_tmpSourceDriveFile,
              _tmpConfig)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all nests in ascending createdAt order, oldest first. Only changes to the nests table
   * cause a new emission.
   */
  public override fun observeNests(): Flow<List<Nest>> {
    val _sql: String = "SELECT * FROM nests ORDER BY createdAt"
    // Watches nests alone. Moving a comic into a nest changes comics, not nests, so it does not
    // make this flow emit.
    return createFlow(db, false, arrayOf("nests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Nest> = mutableListOf()
        while (_stmt.step()) {
          val _item: Nest
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Nest is built by position from id, name and createdAt.
          _item = Nest(_tmpId,_tmpName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every import task, newest createdAt first. Each taskState call rewrites a row in
   * import_tasks, so progress updates re-emit the whole list.
   */
  public override fun observeTasks(): Flow<List<ImportTask>> {
    val _sql: String = "SELECT * FROM import_tasks ORDER BY createdAt DESC"
    // Watches only import_tasks. Comic and page writes done during an import do not trigger this
    // flow on their own.
    return createFlow(db, false, arrayOf("import_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ImportTask> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportTask
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpState: String
          // state is read as plain text. Its values are whatever insertTask and taskState wrote.
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // ImportTask is built by position in the same order as the insert columns.
          _item =
              ImportTask(_tmpId,_tmpSourceUri,_tmpDisplayName,_tmpNestId,_tmpSourceDriveFile,_tmpState,_tmpProgress,_tmpError,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a single comic by id. Returns null when no row matches. Only the first row
   * is read, so a second row with the same id would be ignored.
   */
  public override suspend fun comic(id: String): Comic? {
    val _sql: String = "SELECT * FROM comics WHERE id = ?"
    // isReadOnly true and inTransaction false: a plain read with no transaction around it.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound to the only placeholder before the first step. Column names are already
        // known from the prepared statement, so the index lookups that follow need no row.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfLastReadPageIndex: Int = getColumnIndexOrThrow(_stmt, "lastReadPageIndex")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfNestOrder: Int = getColumnIndexOrThrow(_stmt, "nestOrder")
        val _columnIndexOfReadingSourcePage: Int = getColumnIndexOrThrow(_stmt, "readingSourcePage")
        val _columnIndexOfReadingSourceOffset: Int = getColumnIndexOrThrow(_stmt,
            "readingSourceOffset")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfPageMode: Int = getColumnIndexOrThrow(_stmt, "reader_pageMode")
        val _columnIndexOfAutoPages: Int = getColumnIndexOrThrow(_stmt, "reader_autoPages")
        val _columnIndexOfAutoSplitHorizontalPages: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoSplitHorizontalPages")
        val _columnIndexOfSplitVersion: Int = getColumnIndexOrThrow(_stmt, "reader_splitVersion")
        val _columnIndexOfBorderTrimMode: Int = getColumnIndexOrThrow(_stmt, "reader_borderTrimMode")
        val _columnIndexOfWebtoonContentWidthRatio: Int = getColumnIndexOrThrow(_stmt,
            "reader_webtoonContentWidthRatio")
        val _columnIndexOfOrientation: Int = getColumnIndexOrThrow(_stmt, "reader_orientation")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "reader_background")
        val _columnIndexOfShowInfo: Int = getColumnIndexOrThrow(_stmt, "reader_showInfo")
        val _columnIndexOfAllTapNext: Int = getColumnIndexOrThrow(_stmt, "reader_allTapNext")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "reader_animated")
        val _columnIndexOfApplyToAll: Int = getColumnIndexOrThrow(_stmt, "reader_applyToAll")
        val _columnIndexOfAutoPagingDuration: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoPagingDuration")
        // step is called once. True means one comic is mapped; false, when nothing matches, leaves
        // the result null.
        val _result: Comic?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpCoverPath: String
          _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpLastReadPageIndex: Int
          _tmpLastReadPageIndex = _stmt.getLong(_columnIndexOfLastReadPageIndex).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpNestOrder: Long?
          if (_stmt.isNull(_columnIndexOfNestOrder)) {
            _tmpNestOrder = null
          } else {
            _tmpNestOrder = _stmt.getLong(_columnIndexOfNestOrder)
          }
          val _tmpReadingSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfReadingSourcePage)) {
            _tmpReadingSourcePage = null
          } else {
            _tmpReadingSourcePage = _stmt.getLong(_columnIndexOfReadingSourcePage).toInt()
          }
          val _tmpReadingSourceOffset: Double?
          if (_stmt.isNull(_columnIndexOfReadingSourceOffset)) {
            _tmpReadingSourceOffset = null
          } else {
            _tmpReadingSourceOffset = _stmt.getDouble(_columnIndexOfReadingSourceOffset)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpPageMode: Int
          _tmpPageMode = _stmt.getLong(_columnIndexOfPageMode).toInt()
          val _tmpAutoPages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoPages).toInt()
          _tmpAutoPages = _tmp_1 != 0
          val _tmpAutoSplitHorizontalPages: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoSplitHorizontalPages).toInt()
          _tmpAutoSplitHorizontalPages = _tmp_2 != 0
          val _tmpSplitVersion: String?
          if (_stmt.isNull(_columnIndexOfSplitVersion)) {
            _tmpSplitVersion = null
          } else {
            _tmpSplitVersion = _stmt.getText(_columnIndexOfSplitVersion)
          }
          val _tmpBorderTrimMode: String
          _tmpBorderTrimMode = _stmt.getText(_columnIndexOfBorderTrimMode)
          val _tmpWebtoonContentWidthRatio: Float
          _tmpWebtoonContentWidthRatio =
              _stmt.getDouble(_columnIndexOfWebtoonContentWidthRatio).toFloat()
          val _tmpOrientation: Int
          _tmpOrientation = _stmt.getLong(_columnIndexOfOrientation).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpShowInfo: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowInfo).toInt()
          _tmpShowInfo = _tmp_3 != 0
          val _tmpAllTapNext: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllTapNext).toInt()
          _tmpAllTapNext = _tmp_4 != 0
          val _tmpAnimated: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAnimated).toInt()
          _tmpAnimated = _tmp_5 != 0
          val _tmpApplyToAll: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfApplyToAll).toInt()
          _tmpApplyToAll = _tmp_6 != 0
          val _tmpAutoPagingDuration: Float
          _tmpAutoPagingDuration = _stmt.getDouble(_columnIndexOfAutoPagingDuration).toFloat()
          val _tmpConfig: ReaderConfig
          _tmpConfig = ReaderConfig(_tmpPageMode, _tmpAutoPages, _tmpAutoSplitHorizontalPages,
              _tmpSplitVersion, _tmpBorderTrimMode, _tmpWebtoonContentWidthRatio, _tmpOrientation,
              _tmpBackground, _tmpShowInfo, _tmpAllTapNext, _tmpAnimated, _tmpApplyToAll,
              _tmpAutoPagingDuration)
          // The same positional Comic construction as in observeComics. Any change to the column
          // reads is needed in every query that builds a Comic.
          _result =
              Comic(_tmpId,_tmpTitle,_tmpAuthor,_tmpFormat,_tmpCoverPath,_tmpPageCount,_tmpCreatedAt,_tmpLastReadAt,_tmpLastReadPageIndex,_tmpFavorite,_tmpNestId,_tmpNestOrder,_tmpReadingSourcePage,_tmpReadingSourceOffset,_tmpSourceDriveFile,_tmpConfig)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of the pages of one comic, in ascending `index` order. An unknown comic id gives
   * an empty list, not null.
   */
  public override suspend fun pages(id: String): List<Page> {
    val _sql: String = "SELECT * FROM pages WHERE comicId = ? ORDER BY `index`"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the comic id to comicId = ?. The pages' own ids are not involved.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfComicId: Int = getColumnIndexOrThrow(_stmt, "comicId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfBookmarked: Int = getColumnIndexOrThrow(_stmt, "bookmarked")
        val _columnIndexOfSourcePage: Int = getColumnIndexOrThrow(_stmt, "sourcePage")
        val _columnIndexOfSourceStart: Int = getColumnIndexOrThrow(_stmt, "sourceStart")
        val _columnIndexOfSourceEnd: Int = getColumnIndexOrThrow(_stmt, "sourceEnd")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpComicId: String
          _tmpComicId = _stmt.getText(_columnIndexOfComicId)
          val _tmpIndex: Long
          // index is kept as a Long, matching Page's index field, so it is not narrowed to Int
          // like width and height.
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpBookmarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBookmarked).toInt()
          // bookmarked reads back as true for any non-zero value, which matches the 0/1 values
          // that toggleBookmark produces.
          _tmpBookmarked = _tmp != 0
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceStart: Double?
          if (_stmt.isNull(_columnIndexOfSourceStart)) {
            _tmpSourceStart = null
          } else {
            _tmpSourceStart = _stmt.getDouble(_columnIndexOfSourceStart)
          }
          val _tmpSourceEnd: Double?
          if (_stmt.isNull(_columnIndexOfSourceEnd)) {
            _tmpSourceEnd = null
          } else {
            _tmpSourceEnd = _stmt.getDouble(_columnIndexOfSourceEnd)
          }
          // Page is built by position: id, comicId, index, path, width, height, bookmarked, then
          // the three source fields.
          _item =
              Page(_tmpId,_tmpComicId,_tmpIndex,_tmpPath,_tmpWidth,_tmpHeight,_tmpBookmarked,_tmpSourcePage,_tmpSourceStart,_tmpSourceEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same query as pages(id), delivered as a Flow. Invalidation works per table, so toggling a
   * bookmark on another comic's page still runs this query again and may emit a list equal to the
   * previous one.
   */
  public override fun observePages(id: String): Flow<List<Page>> {
    val _sql: String = "SELECT * FROM pages WHERE comicId = ? ORDER BY `index`"
    return createFlow(db, false, arrayOf("pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id captured by the lambda is bound again on every run, because each run prepares a
        // fresh statement.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfComicId: Int = getColumnIndexOrThrow(_stmt, "comicId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfBookmarked: Int = getColumnIndexOrThrow(_stmt, "bookmarked")
        val _columnIndexOfSourcePage: Int = getColumnIndexOrThrow(_stmt, "sourcePage")
        val _columnIndexOfSourceStart: Int = getColumnIndexOrThrow(_stmt, "sourceStart")
        val _columnIndexOfSourceEnd: Int = getColumnIndexOrThrow(_stmt, "sourceEnd")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpComicId: String
          _tmpComicId = _stmt.getText(_columnIndexOfComicId)
          val _tmpIndex: Long
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpBookmarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBookmarked).toInt()
          _tmpBookmarked = _tmp != 0
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceStart: Double?
          if (_stmt.isNull(_columnIndexOfSourceStart)) {
            _tmpSourceStart = null
          } else {
            _tmpSourceStart = _stmt.getDouble(_columnIndexOfSourceStart)
          }
          val _tmpSourceEnd: Double?
          if (_stmt.isNull(_columnIndexOfSourceEnd)) {
            _tmpSourceEnd = null
          } else {
            _tmpSourceEnd = _stmt.getDouble(_columnIndexOfSourceEnd)
          }
          _item =
              Page(_tmpId,_tmpComicId,_tmpIndex,_tmpPath,_tmpWidth,_tmpHeight,_tmpBookmarked,_tmpSourcePage,_tmpSourceStart,_tmpSourceEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the SQL text once, when the method is called, with one placeholder per id. The number
   * of placeholders is fixed at ids.size at that moment and is not rebuilt on later runs of the
   * flow.
   */
  public override fun observeReaderPages(ids: List<String>): Flow<List<Page>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM pages WHERE comicId IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one question mark per id, separated by commas. Three ids give "...
    // comicId IN (?,?,?) ...". An empty list gives IN (), which SQLite accepts as matching
    // nothing, so the flow emits empty lists.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Rows are sorted by comicId, then `index`, not in the order of the ids list. For example, ids
    // ["b","a"] return all pages of "a" before those of "b". A duplicated id does not duplicate
    // any page.
    _stringBuilder.append(") ORDER BY comicId, `index`")
    val _sql: String = _stringBuilder.toString()
    return createFlow(db, false, arrayOf("pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // _argIndex starts at 1 and advances once per id, so the k-th id fills the k-th
        // placeholder written by appendPlaceholders.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfComicId: Int = getColumnIndexOrThrow(_stmt, "comicId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfBookmarked: Int = getColumnIndexOrThrow(_stmt, "bookmarked")
        val _columnIndexOfSourcePage: Int = getColumnIndexOrThrow(_stmt, "sourcePage")
        val _columnIndexOfSourceStart: Int = getColumnIndexOrThrow(_stmt, "sourceStart")
        val _columnIndexOfSourceEnd: Int = getColumnIndexOrThrow(_stmt, "sourceEnd")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpComicId: String
          _tmpComicId = _stmt.getText(_columnIndexOfComicId)
          val _tmpIndex: Long
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpBookmarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBookmarked).toInt()
          _tmpBookmarked = _tmp != 0
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceStart: Double?
          if (_stmt.isNull(_columnIndexOfSourceStart)) {
            _tmpSourceStart = null
          } else {
            _tmpSourceStart = _stmt.getDouble(_columnIndexOfSourceStart)
          }
          val _tmpSourceEnd: Double?
          if (_stmt.isNull(_columnIndexOfSourceEnd)) {
            _tmpSourceEnd = null
          } else {
            _tmpSourceEnd = _stmt.getDouble(_columnIndexOfSourceEnd)
          }
          _item_1 =
              Page(_tmpId,_tmpComicId,_tmpIndex,_tmpPath,_tmpWidth,_tmpHeight,_tmpBookmarked,_tmpSourcePage,_tmpSourceStart,_tmpSourceEnd)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of one import task by id. Returns null when no row matches.
   */
  public override suspend fun task(id: String): ImportTask? {
    val _sql: String = "SELECT * FROM import_tasks WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // A single step decides the result. A missing row leaves it null instead of throwing.
        val _result: ImportTask?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ImportTask(_tmpId,_tmpSourceUri,_tmpDisplayName,_tmpNestId,_tmpSourceDriveFile,_tmpState,_tmpProgress,_tmpError,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the task, or null while no row has that id. For example, once clearCompletedTasks
   * removes a completed task, this flow emits null.
   */
  public override fun observeTask(id: String): Flow<ImportTask?> {
    val _sql: String = "SELECT * FROM import_tasks WHERE id = ?"
    // Only import_tasks changes cause a new emission, and the flow emits the mapped task, or null,
    // after each one.
    return createFlow(db, false, arrayOf("import_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ImportTask?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ImportTask(_tmpId,_tmpSourceUri,_tmpDisplayName,_tmpNestId,_tmpSourceDriveFile,_tmpState,_tmpProgress,_tmpError,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a comic by its sourceDriveFile text. With LIMIT 1 and no ORDER BY, when several comics
   * share the same source, which one comes back is not fixed. Returns null when none match.
   */
  public override suspend fun comicForSource(source: String): Comic? {
    val _sql: String = "SELECT * FROM comics WHERE sourceDriveFile = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The source string is compared with =. Comics whose sourceDriveFile is NULL never match,
        // whatever string is passed.
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfLastReadPageIndex: Int = getColumnIndexOrThrow(_stmt, "lastReadPageIndex")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfNestOrder: Int = getColumnIndexOrThrow(_stmt, "nestOrder")
        val _columnIndexOfReadingSourcePage: Int = getColumnIndexOrThrow(_stmt, "readingSourcePage")
        val _columnIndexOfReadingSourceOffset: Int = getColumnIndexOrThrow(_stmt,
            "readingSourceOffset")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfPageMode: Int = getColumnIndexOrThrow(_stmt, "reader_pageMode")
        val _columnIndexOfAutoPages: Int = getColumnIndexOrThrow(_stmt, "reader_autoPages")
        val _columnIndexOfAutoSplitHorizontalPages: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoSplitHorizontalPages")
        val _columnIndexOfSplitVersion: Int = getColumnIndexOrThrow(_stmt, "reader_splitVersion")
        val _columnIndexOfBorderTrimMode: Int = getColumnIndexOrThrow(_stmt, "reader_borderTrimMode")
        val _columnIndexOfWebtoonContentWidthRatio: Int = getColumnIndexOrThrow(_stmt,
            "reader_webtoonContentWidthRatio")
        val _columnIndexOfOrientation: Int = getColumnIndexOrThrow(_stmt, "reader_orientation")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "reader_background")
        val _columnIndexOfShowInfo: Int = getColumnIndexOrThrow(_stmt, "reader_showInfo")
        val _columnIndexOfAllTapNext: Int = getColumnIndexOrThrow(_stmt, "reader_allTapNext")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "reader_animated")
        val _columnIndexOfApplyToAll: Int = getColumnIndexOrThrow(_stmt, "reader_applyToAll")
        val _columnIndexOfAutoPagingDuration: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoPagingDuration")
        val _result: Comic?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpCoverPath: String
          _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpLastReadPageIndex: Int
          _tmpLastReadPageIndex = _stmt.getLong(_columnIndexOfLastReadPageIndex).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpNestOrder: Long?
          if (_stmt.isNull(_columnIndexOfNestOrder)) {
            _tmpNestOrder = null
          } else {
            _tmpNestOrder = _stmt.getLong(_columnIndexOfNestOrder)
          }
          val _tmpReadingSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfReadingSourcePage)) {
            _tmpReadingSourcePage = null
          } else {
            _tmpReadingSourcePage = _stmt.getLong(_columnIndexOfReadingSourcePage).toInt()
          }
          val _tmpReadingSourceOffset: Double?
          if (_stmt.isNull(_columnIndexOfReadingSourceOffset)) {
            _tmpReadingSourceOffset = null
          } else {
            _tmpReadingSourceOffset = _stmt.getDouble(_columnIndexOfReadingSourceOffset)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpPageMode: Int
          _tmpPageMode = _stmt.getLong(_columnIndexOfPageMode).toInt()
          val _tmpAutoPages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoPages).toInt()
          _tmpAutoPages = _tmp_1 != 0
          val _tmpAutoSplitHorizontalPages: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoSplitHorizontalPages).toInt()
          _tmpAutoSplitHorizontalPages = _tmp_2 != 0
          val _tmpSplitVersion: String?
          if (_stmt.isNull(_columnIndexOfSplitVersion)) {
            _tmpSplitVersion = null
          } else {
            _tmpSplitVersion = _stmt.getText(_columnIndexOfSplitVersion)
          }
          val _tmpBorderTrimMode: String
          _tmpBorderTrimMode = _stmt.getText(_columnIndexOfBorderTrimMode)
          val _tmpWebtoonContentWidthRatio: Float
          _tmpWebtoonContentWidthRatio =
              _stmt.getDouble(_columnIndexOfWebtoonContentWidthRatio).toFloat()
          val _tmpOrientation: Int
          _tmpOrientation = _stmt.getLong(_columnIndexOfOrientation).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpShowInfo: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowInfo).toInt()
          _tmpShowInfo = _tmp_3 != 0
          val _tmpAllTapNext: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllTapNext).toInt()
          _tmpAllTapNext = _tmp_4 != 0
          val _tmpAnimated: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAnimated).toInt()
          _tmpAnimated = _tmp_5 != 0
          val _tmpApplyToAll: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfApplyToAll).toInt()
          _tmpApplyToAll = _tmp_6 != 0
          val _tmpAutoPagingDuration: Float
          _tmpAutoPagingDuration = _stmt.getDouble(_columnIndexOfAutoPagingDuration).toFloat()
          val _tmpConfig: ReaderConfig
          _tmpConfig = ReaderConfig(_tmpPageMode, _tmpAutoPages, _tmpAutoSplitHorizontalPages,
              _tmpSplitVersion, _tmpBorderTrimMode, _tmpWebtoonContentWidthRatio, _tmpOrientation,
              _tmpBackground, _tmpShowInfo, _tmpAllTapNext, _tmpAnimated, _tmpApplyToAll,
              _tmpAutoPagingDuration)
          _result =
              Comic(_tmpId,_tmpTitle,_tmpAuthor,_tmpFormat,_tmpCoverPath,_tmpPageCount,_tmpCreatedAt,_tmpLastReadAt,_tmpLastReadPageIndex,_tmpFavorite,_tmpNestId,_tmpNestOrder,_tmpReadingSourcePage,_tmpReadingSourceOffset,_tmpSourceDriveFile,_tmpConfig)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every task whose state is neither 'completed' nor 'failed', oldest createdAt first. Any
   * other state text counts as pending, including states this class never writes itself.
   */
  public override suspend fun pendingTasks(): List<ImportTask> {
    val _sql: String = "SELECT * FROM import_tasks WHERE state NOT IN ('completed', 'failed') ORDER BY createdAt"
    // A one-shot read, not a Flow. A task that changes state after this returns is not reflected
    // in the returned list.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ImportTask> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportTask
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ImportTask(_tmpId,_tmpSourceUri,_tmpDisplayName,_tmpNestId,_tmpSourceDriveFile,_tmpState,_tmpProgress,_tmpError,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Number of rows in comics. COUNT(*) returns one unnamed row, so the value is read by position 0
   * instead of by column name.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM comics"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row. The else branch returning 0 applies only if step reports
        // no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many nests have this id, as an Int rather than a Boolean. The result is 0 when the
   * nest is absent.
   */
  public override suspend fun nestExists(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM nests WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes from column 0, the only column of the COUNT result.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first comic whose reader_applyToAll equals 1, or null if none does. Boolean writes
   * in this class store exactly 1 for true, so a set flag always matches. If several rows hold 1,
   * which one is returned is not fixed.
   */
  public override suspend fun globalConfigComic(): Comic? {
    // clearOtherGlobalConfigs sets the flag to 0 on every comic except one, which leaves at most
    // that comic for this query to return.
    val _sql: String = "SELECT * FROM comics WHERE reader_applyToAll = 1 LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfLastReadPageIndex: Int = getColumnIndexOrThrow(_stmt, "lastReadPageIndex")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfNestOrder: Int = getColumnIndexOrThrow(_stmt, "nestOrder")
        val _columnIndexOfReadingSourcePage: Int = getColumnIndexOrThrow(_stmt, "readingSourcePage")
        val _columnIndexOfReadingSourceOffset: Int = getColumnIndexOrThrow(_stmt,
            "readingSourceOffset")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfPageMode: Int = getColumnIndexOrThrow(_stmt, "reader_pageMode")
        val _columnIndexOfAutoPages: Int = getColumnIndexOrThrow(_stmt, "reader_autoPages")
        val _columnIndexOfAutoSplitHorizontalPages: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoSplitHorizontalPages")
        val _columnIndexOfSplitVersion: Int = getColumnIndexOrThrow(_stmt, "reader_splitVersion")
        val _columnIndexOfBorderTrimMode: Int = getColumnIndexOrThrow(_stmt, "reader_borderTrimMode")
        val _columnIndexOfWebtoonContentWidthRatio: Int = getColumnIndexOrThrow(_stmt,
            "reader_webtoonContentWidthRatio")
        val _columnIndexOfOrientation: Int = getColumnIndexOrThrow(_stmt, "reader_orientation")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "reader_background")
        val _columnIndexOfShowInfo: Int = getColumnIndexOrThrow(_stmt, "reader_showInfo")
        val _columnIndexOfAllTapNext: Int = getColumnIndexOrThrow(_stmt, "reader_allTapNext")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "reader_animated")
        val _columnIndexOfApplyToAll: Int = getColumnIndexOrThrow(_stmt, "reader_applyToAll")
        val _columnIndexOfAutoPagingDuration: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoPagingDuration")
        val _result: Comic?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpCoverPath: String
          _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpLastReadPageIndex: Int
          _tmpLastReadPageIndex = _stmt.getLong(_columnIndexOfLastReadPageIndex).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpNestOrder: Long?
          if (_stmt.isNull(_columnIndexOfNestOrder)) {
            _tmpNestOrder = null
          } else {
            _tmpNestOrder = _stmt.getLong(_columnIndexOfNestOrder)
          }
          val _tmpReadingSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfReadingSourcePage)) {
            _tmpReadingSourcePage = null
          } else {
            _tmpReadingSourcePage = _stmt.getLong(_columnIndexOfReadingSourcePage).toInt()
          }
          val _tmpReadingSourceOffset: Double?
          if (_stmt.isNull(_columnIndexOfReadingSourceOffset)) {
            _tmpReadingSourceOffset = null
          } else {
            _tmpReadingSourceOffset = _stmt.getDouble(_columnIndexOfReadingSourceOffset)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpPageMode: Int
          _tmpPageMode = _stmt.getLong(_columnIndexOfPageMode).toInt()
          val _tmpAutoPages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoPages).toInt()
          _tmpAutoPages = _tmp_1 != 0
          val _tmpAutoSplitHorizontalPages: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoSplitHorizontalPages).toInt()
          _tmpAutoSplitHorizontalPages = _tmp_2 != 0
          val _tmpSplitVersion: String?
          if (_stmt.isNull(_columnIndexOfSplitVersion)) {
            _tmpSplitVersion = null
          } else {
            _tmpSplitVersion = _stmt.getText(_columnIndexOfSplitVersion)
          }
          val _tmpBorderTrimMode: String
          _tmpBorderTrimMode = _stmt.getText(_columnIndexOfBorderTrimMode)
          val _tmpWebtoonContentWidthRatio: Float
          _tmpWebtoonContentWidthRatio =
              _stmt.getDouble(_columnIndexOfWebtoonContentWidthRatio).toFloat()
          val _tmpOrientation: Int
          _tmpOrientation = _stmt.getLong(_columnIndexOfOrientation).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpShowInfo: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowInfo).toInt()
          _tmpShowInfo = _tmp_3 != 0
          val _tmpAllTapNext: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllTapNext).toInt()
          _tmpAllTapNext = _tmp_4 != 0
          val _tmpAnimated: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAnimated).toInt()
          _tmpAnimated = _tmp_5 != 0
          val _tmpApplyToAll: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfApplyToAll).toInt()
          _tmpApplyToAll = _tmp_6 != 0
          val _tmpAutoPagingDuration: Float
          _tmpAutoPagingDuration = _stmt.getDouble(_columnIndexOfAutoPagingDuration).toFloat()
          val _tmpConfig: ReaderConfig
          _tmpConfig = ReaderConfig(_tmpPageMode, _tmpAutoPages, _tmpAutoSplitHorizontalPages,
              _tmpSplitVersion, _tmpBorderTrimMode, _tmpWebtoonContentWidthRatio, _tmpOrientation,
              _tmpBackground, _tmpShowInfo, _tmpAllTapNext, _tmpAnimated, _tmpApplyToAll,
              _tmpAutoPagingDuration)
          _result =
              Comic(_tmpId,_tmpTitle,_tmpAuthor,_tmpFormat,_tmpCoverPath,_tmpPageCount,_tmpCreatedAt,_tmpLastReadAt,_tmpLastReadPageIndex,_tmpFavorite,_tmpNestId,_tmpNestOrder,_tmpReadingSourcePage,_tmpReadingSourceOffset,_tmpSourceDriveFile,_tmpConfig)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the other comics in a nest, leaving out the comic with the given id. With no ORDER BY,
   * the rows come back in whatever order SQLite reads them.
   */
  public override suspend fun nestSiblings(nestId: String, id: String): List<Comic> {
    val _sql: String = "SELECT * FROM comics WHERE nestId = ? AND id != ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // nestId fills the first placeholder and id the second, in the order they appear in the
        // WHERE clause. Swapping them would compare a nest id against comic ids.
        _stmt.bindText(_argIndex, nestId)
        _argIndex = 2
        // If id is not in that nest, nothing is excluded and every comic of the nest is returned.
        // Comics with a NULL nestId never match.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfLastReadPageIndex: Int = getColumnIndexOrThrow(_stmt, "lastReadPageIndex")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
        val _columnIndexOfNestOrder: Int = getColumnIndexOrThrow(_stmt, "nestOrder")
        val _columnIndexOfReadingSourcePage: Int = getColumnIndexOrThrow(_stmt, "readingSourcePage")
        val _columnIndexOfReadingSourceOffset: Int = getColumnIndexOrThrow(_stmt,
            "readingSourceOffset")
        val _columnIndexOfSourceDriveFile: Int = getColumnIndexOrThrow(_stmt, "sourceDriveFile")
        val _columnIndexOfPageMode: Int = getColumnIndexOrThrow(_stmt, "reader_pageMode")
        val _columnIndexOfAutoPages: Int = getColumnIndexOrThrow(_stmt, "reader_autoPages")
        val _columnIndexOfAutoSplitHorizontalPages: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoSplitHorizontalPages")
        val _columnIndexOfSplitVersion: Int = getColumnIndexOrThrow(_stmt, "reader_splitVersion")
        val _columnIndexOfBorderTrimMode: Int = getColumnIndexOrThrow(_stmt, "reader_borderTrimMode")
        val _columnIndexOfWebtoonContentWidthRatio: Int = getColumnIndexOrThrow(_stmt,
            "reader_webtoonContentWidthRatio")
        val _columnIndexOfOrientation: Int = getColumnIndexOrThrow(_stmt, "reader_orientation")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "reader_background")
        val _columnIndexOfShowInfo: Int = getColumnIndexOrThrow(_stmt, "reader_showInfo")
        val _columnIndexOfAllTapNext: Int = getColumnIndexOrThrow(_stmt, "reader_allTapNext")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "reader_animated")
        val _columnIndexOfApplyToAll: Int = getColumnIndexOrThrow(_stmt, "reader_applyToAll")
        val _columnIndexOfAutoPagingDuration: Int = getColumnIndexOrThrow(_stmt,
            "reader_autoPagingDuration")
        val _result: MutableList<Comic> = mutableListOf()
        while (_stmt.step()) {
          val _item: Comic
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpCoverPath: String
          _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpLastReadPageIndex: Int
          _tmpLastReadPageIndex = _stmt.getLong(_columnIndexOfLastReadPageIndex).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpNestId: String?
          if (_stmt.isNull(_columnIndexOfNestId)) {
            _tmpNestId = null
          } else {
            _tmpNestId = _stmt.getText(_columnIndexOfNestId)
          }
          val _tmpNestOrder: Long?
          if (_stmt.isNull(_columnIndexOfNestOrder)) {
            _tmpNestOrder = null
          } else {
            _tmpNestOrder = _stmt.getLong(_columnIndexOfNestOrder)
          }
          val _tmpReadingSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfReadingSourcePage)) {
            _tmpReadingSourcePage = null
          } else {
            _tmpReadingSourcePage = _stmt.getLong(_columnIndexOfReadingSourcePage).toInt()
          }
          val _tmpReadingSourceOffset: Double?
          if (_stmt.isNull(_columnIndexOfReadingSourceOffset)) {
            _tmpReadingSourceOffset = null
          } else {
            _tmpReadingSourceOffset = _stmt.getDouble(_columnIndexOfReadingSourceOffset)
          }
          val _tmpSourceDriveFile: String?
          if (_stmt.isNull(_columnIndexOfSourceDriveFile)) {
            _tmpSourceDriveFile = null
          } else {
            _tmpSourceDriveFile = _stmt.getText(_columnIndexOfSourceDriveFile)
          }
          val _tmpPageMode: Int
          _tmpPageMode = _stmt.getLong(_columnIndexOfPageMode).toInt()
          val _tmpAutoPages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoPages).toInt()
          _tmpAutoPages = _tmp_1 != 0
          val _tmpAutoSplitHorizontalPages: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoSplitHorizontalPages).toInt()
          _tmpAutoSplitHorizontalPages = _tmp_2 != 0
          val _tmpSplitVersion: String?
          if (_stmt.isNull(_columnIndexOfSplitVersion)) {
            _tmpSplitVersion = null
          } else {
            _tmpSplitVersion = _stmt.getText(_columnIndexOfSplitVersion)
          }
          val _tmpBorderTrimMode: String
          _tmpBorderTrimMode = _stmt.getText(_columnIndexOfBorderTrimMode)
          val _tmpWebtoonContentWidthRatio: Float
          _tmpWebtoonContentWidthRatio =
              _stmt.getDouble(_columnIndexOfWebtoonContentWidthRatio).toFloat()
          val _tmpOrientation: Int
          _tmpOrientation = _stmt.getLong(_columnIndexOfOrientation).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpShowInfo: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowInfo).toInt()
          _tmpShowInfo = _tmp_3 != 0
          val _tmpAllTapNext: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllTapNext).toInt()
          _tmpAllTapNext = _tmp_4 != 0
          val _tmpAnimated: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAnimated).toInt()
          _tmpAnimated = _tmp_5 != 0
          val _tmpApplyToAll: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfApplyToAll).toInt()
          _tmpApplyToAll = _tmp_6 != 0
          val _tmpAutoPagingDuration: Float
          _tmpAutoPagingDuration = _stmt.getDouble(_columnIndexOfAutoPagingDuration).toFloat()
          val _tmpConfig: ReaderConfig
          _tmpConfig = ReaderConfig(_tmpPageMode, _tmpAutoPages, _tmpAutoSplitHorizontalPages,
              _tmpSplitVersion, _tmpBorderTrimMode, _tmpWebtoonContentWidthRatio, _tmpOrientation,
              _tmpBackground, _tmpShowInfo, _tmpAllTapNext, _tmpAnimated, _tmpApplyToAll,
              _tmpAutoPagingDuration)
          _item =
              Comic(_tmpId,_tmpTitle,_tmpAuthor,_tmpFormat,_tmpCoverPath,_tmpPageCount,_tmpCreatedAt,_tmpLastReadAt,_tmpLastReadPageIndex,_tmpFavorite,_tmpNestId,_tmpNestOrder,_tmpReadingSourcePage,_tmpReadingSourceOffset,_tmpSourceDriveFile,_tmpConfig)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the title of one comic. An unknown id matches no row and raises no error.
   */
  public override suspend fun rename(id: String, title: String): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String = "UPDATE comics SET title = ? WHERE id = ?"
    // use closes the statement after the step, even if binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // One step runs the UPDATE. Its Boolean result is ignored, because an UPDATE returns no rows
      // to read.
      _stmt.step()
    }
  }

  /**
   * Flips the flag inside SQL instead of reading it first, so the change is made in one statement.
   * NOT turns 1 into 0 and 0 into 1, and any other non-zero value into 0.
   */
  public override suspend fun toggleFavorite(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "UPDATE comics SET favorite = NOT favorite WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets lastReadAt to 0 and leaves lastReadPageIndex and the reading source columns as they are.
   * A later progressRow call sets lastReadAt again.
   */
  public override suspend fun clearRecent(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "UPDATE comics SET lastReadAt = 0 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Changes only a nest's name. Its id and createdAt stay the same, so observeNests keeps its
   * position in the list.
   */
  public override suspend fun renameNest(id: String, name: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE nests SET name = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Moves a comic into a nest, or out of every nest when nestId is null, which is stored as NULL.
   * nestOrder is not touched here; order sets it separately.
   */
  public override suspend fun moveRow(id: String, nestId: String?): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE comics SET nestId = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (nestId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, nestId)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets the comic's nestOrder, or clears it to NULL when position is null. Other comics'
   * positions are left as they are, so no renumbering happens here.
   */
  public override suspend fun order(id: String, position: Long?): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE comics SET nestOrder = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (position == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, position)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Replaces only the coverPath of one comic and leaves every other column as it is.
   */
  public override suspend fun cover(id: String, path: String): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String = "UPDATE comics SET coverPath = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, path)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets reader_applyToAll to 0 on every comic except owner. The owner's own flag is left as it
   * is. If owner has no row, every comic ends up with 0.
   */
  public override suspend fun clearOtherGlobalConfigs(owner: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE comics SET reader_applyToAll = 0 WHERE id != ?"
    // The single bound id is the only row excluded by the != test.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _stmt.step()
    }
  }

  /**
   * Rewrites all 13 reader_ columns of one comic in one statement and leaves every other column as
   * it is. The parameters map to columns as follows: split to reader_autoSplitHorizontalPages,
   * version to reader_splitVersion, trim to reader_borderTrimMode, width to
   * reader_webtoonContentWidthRatio, duration to reader_autoPagingDuration.
   */
  public override suspend fun configRow(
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
    width: Float,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "UPDATE comics SET reader_pageMode = ?, reader_orientation = ?, reader_background = ?, reader_showInfo = ?, reader_allTapNext = ?, reader_animated = ?, reader_applyToAll = ?, reader_autoPagingDuration = ?, reader_autoPages = ?, reader_autoSplitHorizontalPages = ?, reader_splitVersion = ?, reader_borderTrimMode = ?, reader_webtoonContentWidthRatio = ? WHERE id = ?"
    // The bind numbers follow the order of the SET list, not the order of the parameters. For
    // example, id is the first parameter but fills placeholder 14, and duration, the ninth
    // parameter, fills placeholder 8.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, mode.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, orientation.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, background.toLong())
      _argIndex = 4
      val _tmp: Int = if (showInfo) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 5
      val _tmp_1: Int = if (allTapNext) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 6
      val _tmp_2: Int = if (animated) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      _argIndex = 7
      // Storing applyToAll as 1 here does not clear the flag on other comics. That is done only by
      // clearOtherGlobalConfigs.
      val _tmp_3: Int = if (applyToAll) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_3.toLong())
      _argIndex = 8
      _stmt.bindDouble(_argIndex, duration.toDouble())
      _argIndex = 9
      val _tmp_4: Int = if (autoPages) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_4.toLong())
      _argIndex = 10
      val _tmp_5: Int = if (split) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_5.toLong())
      _argIndex = 11
      // A null version is stored as NULL, which the readers turn back into a null splitVersion.
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, version)
      }
      _argIndex = 12
      _stmt.bindText(_argIndex, trim)
      _argIndex = 13
      // width is widened from Float to Double for reader_webtoonContentWidthRatio and narrowed
      // back on read.
      _stmt.bindDouble(_argIndex, width.toDouble())
      _argIndex = 14
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Records reading progress. Page index, time, source page and source offset all change in one
   * statement, so no read sees some of the four updated and others not.
   */
  public override suspend fun progressRow(
    id: String,
    ordinal: Int,
    time: Long,
    source: Int?,
    offset: Double?,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "UPDATE comics SET lastReadPageIndex = ?, lastReadAt = ?, readingSourcePage = ?, readingSourceOffset = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ordinal.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, time)
      _argIndex = 3
      // A null source is stored as NULL instead of 0, so the readers give back null for
      // readingSourcePage.
      if (source == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, source.toLong())
      }
      _argIndex = 4
      // A null offset is stored as NULL, so readingSourceOffset reads back as null rather than
      // 0.0.
      if (offset == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, offset)
      }
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Flips one page's bookmark, found by the page's own id, not by comic id. Every flow that
   * watches pages emits again afterwards, for any comic.
   */
  public override suspend fun toggleBookmark(id: String): Unit = performSuspending(db, false, true)
      { _connection ->
    val _sql: String = "UPDATE pages SET bookmarked = NOT bookmarked WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Updates a task's state, progress and error together and leaves sourceUri, displayName, nestId,
   * sourceDriveFile and createdAt as they are.
   */
  public override suspend fun taskState(
    id: String,
    state: String,
    progress: Int,
    error: String?,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE import_tasks SET state = ?, progress = ?, error = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindLong(_argIndex, progress.toLong())
      _argIndex = 3
      // A null error stores NULL, which clears any message written by an earlier call.
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes one comic's row from comics by id. This statement touches only the comics table.
   */
  public override suspend fun deleteComic(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM comics WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes one nest's row by id. Comics whose nestId points at it are not changed by this
   * statement.
   */
  public override suspend fun deleteNest(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM nests WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes only tasks whose state is exactly 'completed'. Tasks in 'failed' stay in import_tasks,
   * so observeTasks still lists them, while pendingTasks leaves them out.
   */
  public override suspend fun clearCompletedTasks(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM import_tasks WHERE state = 'completed'"
    // The statement has no parameters, so it is stepped once right after it is prepared.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * getRequiredConverters returns an empty list because this class needs no type converters:
   * Booleans and Floats are converted directly in the bind and read code above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
