/*
 * Describes and manages the SQLite schema behind ComicDatabase: six tables (comics, nests, pages,
 * import_tasks, cloud_drives, download_tasks) plus a master row holding an identity hash. On a
 * fresh database, createAllTables runs the DDL. On each open, onOpen turns on foreign-key
 * enforcement and starts the invalidation tracker. onValidateSchema compares every table against
 * an expected TableInfo and rejects the file at the first difference. DAOs are built lazily on
 * first use, and the table lists in createInvalidationTracker and clearAllTables must be kept in
 * step with the DDL.
 */
package com.tordelix.android.comicmanager.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.tordelix.android.clouddrivemanager.CloudDao
import com.tordelix.android.clouddrivemanager.CloudDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete ComicDatabase that supplies the open delegate, invalidation tracker, clear logic,
 * converter map and the two DAOs; any column added to an entity must be mirrored in
 * createAllTables, in onValidateSchema and in the master-table hash, or validation fails on open.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ComicDatabase_Impl : ComicDatabase() {
  /**
   * Built only on the first comics() call and then reused, so every caller shares one
   * ComicDao_Impl bound to this database instance.
   */
  private val _comicDao: Lazy<ComicDao> = lazy {
    ComicDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as _comicDao, but for the cloud DAO that lives in a
   * different package and is still backed by this database's tables.
   */
  private val _cloudDao: Lazy<CloudDao> = lazy {
    CloudDao_Impl(this)
  }

  /**
   * Returns the delegate the database consults when it creates, opens, migrates or validates the
   * file; the delegate's callbacks close over this instance, so internalInitInvalidationTracker
   * reaches this database.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Room's constructor takes the schema version (4) and then two identity hashes; the first one
    // must equal the value inserted into room_master_table below, or an existing file is treated
    // as a different schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "6074e0b6d3fe20f3af792ef98d92102c", "e096e721a43f5a7c1bab32c510233aea") {
      // Runs only when no database file exists yet. Every statement uses IF NOT EXISTS, so running
      // it again over existing tables leaves them unchanged.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The DEFAULT clauses here (0, 1, 'off', 1.0, 5.0) must match the default strings given in
        // onValidateSchema character for character. ON DELETE SET NULL means deleting nest "n1"
        // keeps its comics but clears their nestId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `comics` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `format` TEXT NOT NULL, `coverPath` TEXT NOT NULL, `pageCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastReadAt` INTEGER NOT NULL, `lastReadPageIndex` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `nestId` TEXT, `nestOrder` INTEGER, `readingSourcePage` INTEGER, `readingSourceOffset` REAL, `sourceDriveFile` TEXT, `reader_pageMode` INTEGER NOT NULL, `reader_autoPages` INTEGER NOT NULL DEFAULT 0, `reader_autoSplitHorizontalPages` INTEGER NOT NULL DEFAULT 0, `reader_splitVersion` TEXT, `reader_borderTrimMode` TEXT NOT NULL DEFAULT 'off', `reader_webtoonContentWidthRatio` REAL NOT NULL DEFAULT 1.0, `reader_orientation` INTEGER NOT NULL, `reader_background` INTEGER NOT NULL, `reader_showInfo` INTEGER NOT NULL, `reader_allTapNext` INTEGER NOT NULL DEFAULT 0, `reader_animated` INTEGER NOT NULL DEFAULT 1, `reader_applyToAll` INTEGER NOT NULL DEFAULT 0, `reader_autoPagingDuration` REAL NOT NULL DEFAULT 5.0, PRIMARY KEY(`id`), FOREIGN KEY(`nestId`) REFERENCES `nests`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Index on the foreign-key column, so finding comics by nest and applying SET NULL when a
        // nest is deleted do not scan the whole comics table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_comics_nestId` ON `comics` (`nestId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `nests` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // ON DELETE CASCADE ties each page row to its comic: deleting comic "c1" removes every
        // pages row whose comicId is "c1", provided foreign keys are enabled as in onOpen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pages` (`id` TEXT NOT NULL, `comicId` TEXT NOT NULL, `index` INTEGER NOT NULL, `path` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, `sourcePage` INTEGER, `sourceStart` REAL, `sourceEnd` REAL, PRIMARY KEY(`id`), FOREIGN KEY(`comicId`) REFERENCES `comics`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pages_comicId` ON `pages` (`comicId`)")
        // At most one page per position in a comic: a second row with comicId "c1" and index 3
        // fails with a constraint error, whatever its id.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pages_comicId_index` ON `pages` (`comicId`, `index`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `import_tasks` (`id` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `nestId` TEXT, `sourceDriveFile` TEXT, `state` TEXT NOT NULL, `progress` INTEGER NOT NULL, `error` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // userId and nickname default to an empty string and createdAt to 0, so inserts that omit
        // these columns still satisfy NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_drives` (`id` TEXT NOT NULL, `driveType` INTEGER NOT NULL, `name` TEXT NOT NULL, `userId` TEXT NOT NULL DEFAULT '', `nickname` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`id` TEXT NOT NULL, `driveId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `fileId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `parentId` TEXT NOT NULL, `size` INTEGER NOT NULL, `sourceEtag` TEXT NOT NULL, `nestId` TEXT, `state` TEXT NOT NULL, `stage` TEXT NOT NULL, `downloadedBytes` INTEGER NOT NULL, `httpEtag` TEXT, `httpLastModified` TEXT, `error` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // sourceKey is unique across download tasks, so a second task with the same key cannot be
        // inserted as a new row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_tasks_sourceKey` ON `download_tasks` (`sourceKey`)")
        // Master table that records which schema built this file; id is the only key, so INSERT OR
        // REPLACE below leaves exactly one row for the fixed id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6074e0b6d3fe20f3af792ef98d92102c')")
      }

      // Drops only the six entity tables. room_master_table and the indexes are left alone; SQLite
      // removes an index together with its table.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `comics`")
        connection.execSQL("DROP TABLE IF EXISTS `nests`")
        connection.execSQL("DROP TABLE IF EXISTS `pages`")
        connection.execSQL("DROP TABLE IF EXISTS `import_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_drives`")
        connection.execSQL("DROP TABLE IF EXISTS `download_tasks`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so observers of the six tables registered in
        // createInvalidationTracker are notified of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step and removes FTS sync triggers; the invalidation tracker
        // lists no shadow tables, so there are none to recreate afterwards.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override
          // For each table, in the same order as createAllTables: build the expected TableInfo,
          // read the actual one from the file, and compare. The first mismatch returns an invalid
          // result naming that table's model class with both descriptions; later tables are not
          // checked.
          fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps insertion order, which only makes the printed Expected text read in
        // column order; equality does not depend on it.
        val _columnsComics: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, notNull, primary-key position and default SQL text.
        // Position 1 marks id as the first and only key column; 0 means the column is not part of
        // the key.
        _columnsComics.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("author", TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("coverPath", TableInfo.Column("coverPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("pageCount", TableInfo.Column("pageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("lastReadAt", TableInfo.Column("lastReadAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("lastReadPageIndex", TableInfo.Column("lastReadPageIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because nestId is a nullable TEXT in the DDL and is set to NULL
        // when its nest is deleted.
        _columnsComics.put("nestId", TableInfo.Column("nestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("nestOrder", TableInfo.Column("nestOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("readingSourcePage", TableInfo.Column("readingSourcePage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("readingSourceOffset", TableInfo.Column("readingSourceOffset", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("sourceDriveFile", TableInfo.Column("sourceDriveFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_pageMode", TableInfo.Column("reader_pageMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A default is compared as its SQL text, so "0" matches DEFAULT 0 in the DDL, while
        // columns without a DEFAULT clause must pass null.
        _columnsComics.put("reader_autoPages", TableInfo.Column("reader_autoPages", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_autoSplitHorizontalPages", TableInfo.Column("reader_autoSplitHorizontalPages", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_splitVersion", TableInfo.Column("reader_splitVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The quotes are part of the expected default because SQLite reports the literal as
        // written, 'off', not the bare word.
        _columnsComics.put("reader_borderTrimMode", TableInfo.Column("reader_borderTrimMode", "TEXT", true, 0, "'off'", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_webtoonContentWidthRatio", TableInfo.Column("reader_webtoonContentWidthRatio", "REAL", true, 0, "1.0", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_orientation", TableInfo.Column("reader_orientation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_background", TableInfo.Column("reader_background", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_showInfo", TableInfo.Column("reader_showInfo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_allTapNext", TableInfo.Column("reader_allTapNext", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_animated", TableInfo.Column("reader_animated", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_applyToAll", TableInfo.Column("reader_applyToAll", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsComics.put("reader_autoPagingDuration", TableInfo.Column("reader_autoPagingDuration", "REAL", true, 0, "5.0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysComics: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // Arguments are referenced table, onDelete, onUpdate, local columns and referenced
        // columns, so this matches FOREIGN KEY(nestId) REFERENCES nests(id) ON DELETE SET NULL.
        _foreignKeysComics.add(TableInfo.ForeignKey("nests", "SET NULL", "NO ACTION",
            listOf("nestId"), listOf("id")))
        val _indicesComics: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Non-unique single-column index with ascending order, matching index_comics_nestId from
        // createAllTables.
        _indicesComics.add(TableInfo.Index("index_comics_nestId", false, listOf("nestId"),
            listOf("ASC")))
        val _infoComics: TableInfo = TableInfo("comics", _columnsComics, _foreignKeysComics,
            _indicesComics)
        // Reads the live columns, foreign keys and indexes of the comics table from the open
        // connection so they can be compared with the expected description.
        val _existingComics: TableInfo = read(connection, "comics")
        // Any difference fails validation, including an extra column, a changed default or a
        // missing index; a missing table also counts, because read then finds no columns.
        if (!_infoComics.equals(_existingComics)) {
          // trimMargin removes everything up to each '|', so the message becomes the table and
          // model names followed by Expected and Found lines.
          return RoomOpenDelegate.ValidationResult(false, """
              |comics(com.tordelix.android.comicmanager.models.Comic).
              | Expected:
              |""".trimMargin() + _infoComics + """
              |
              | Found:
              |""".trimMargin() + _existingComics)
        }
        // nests declares no foreign keys and no indexes, so its empty sets also require that the
        // actual table has none.
        val _columnsNests: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNests.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNests.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNests.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNests: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesNests: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoNests: TableInfo = TableInfo("nests", _columnsNests, _foreignKeysNests,
            _indicesNests)
        val _existingNests: TableInfo = read(connection, "nests")
        if (!_infoNests.equals(_existingNests)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |nests(com.tordelix.android.comicmanager.models.Nest).
              | Expected:
              |""".trimMargin() + _infoNests + """
              |
              | Found:
              |""".trimMargin() + _existingNests)
        }
        val _columnsPages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("comicId", TableInfo.Column("comicId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("index", TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("bookmarked", TableInfo.Column("bookmarked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("sourcePage", TableInfo.Column("sourcePage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("sourceStart", TableInfo.Column("sourceStart", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("sourceEnd", TableInfo.Column("sourceEnd", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPages: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // Matches the ON DELETE CASCADE clause on pages.comicId; the expected action text must be
        // "CASCADE" for validation to pass.
        _foreignKeysPages.add(TableInfo.ForeignKey("comics", "CASCADE", "NO ACTION",
            listOf("comicId"), listOf("id")))
        val _indicesPages: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesPages.add(TableInfo.Index("index_pages_comicId", false, listOf("comicId"),
            listOf("ASC")))
        // Unique two-column index in the order comicId then index; listing them the other way
        // would describe a different index and fail the check.
        _indicesPages.add(TableInfo.Index("index_pages_comicId_index", true,
            listOf("comicId", "index"), listOf("ASC", "ASC")))
        val _infoPages: TableInfo = TableInfo("pages", _columnsPages, _foreignKeysPages,
            _indicesPages)
        val _existingPages: TableInfo = read(connection, "pages")
        if (!_infoPages.equals(_existingPages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pages(com.tordelix.android.comicmanager.models.Page).
              | Expected:
              |""".trimMargin() + _infoPages + """
              |
              | Found:
              |""".trimMargin() + _existingPages)
        }
        // import_tasks also has nestId and sourceDriveFile columns, but unlike comics it declares
        // no foreign key, so its nestId is not cleared when a nest is deleted.
        val _columnsImportTasks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImportTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("nestId", TableInfo.Column("nestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("sourceDriveFile", TableInfo.Column("sourceDriveFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImportTasks: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesImportTasks: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoImportTasks: TableInfo = TableInfo("import_tasks", _columnsImportTasks,
            _foreignKeysImportTasks, _indicesImportTasks)
        val _existingImportTasks: TableInfo = read(connection, "import_tasks")
        if (!_infoImportTasks.equals(_existingImportTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |import_tasks(com.tordelix.android.comicmanager.models.ImportTask).
              | Expected:
              |""".trimMargin() + _infoImportTasks + """
              |
              | Found:
              |""".trimMargin() + _existingImportTasks)
        }
        val _columnsCloudDrives: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCloudDrives.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudDrives.put("driveType", TableInfo.Column("driveType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudDrives.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expected default "''" is the quoted empty-string literal from DEFAULT '' in the DDL.
        _columnsCloudDrives.put("userId", TableInfo.Column("userId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudDrives.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // createdAt here carries default "0", unlike createdAt in the other tables, which have no
        // default.
        _columnsCloudDrives.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudDrives: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCloudDrives: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoCloudDrives: TableInfo = TableInfo("cloud_drives", _columnsCloudDrives,
            _foreignKeysCloudDrives, _indicesCloudDrives)
        val _existingCloudDrives: TableInfo = read(connection, "cloud_drives")
        if (!_infoCloudDrives.equals(_existingCloudDrives)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_drives(com.tordelix.android.comicmanager.models.CloudDrive).
              | Expected:
              |""".trimMargin() + _infoCloudDrives + """
              |
              | Found:
              |""".trimMargin() + _existingCloudDrives)
        }
        // download_tasks declares no foreign keys, so driveId and nestId are not tied to
        // cloud_drives or nests at the database level.
        val _columnsDownloadTasks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDownloadTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("driveId", TableInfo.Column("driveId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("fileId", TableInfo.Column("fileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("parentId", TableInfo.Column("parentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("sourceEtag", TableInfo.Column("sourceEtag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("nestId", TableInfo.Column("nestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("httpEtag", TableInfo.Column("httpEtag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("httpLastModified", TableInfo.Column("httpLastModified", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadTasks: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesDownloadTasks: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Expected counterpart of index_download_tasks_sourceKey; the true flag must agree with
        // the UNIQUE keyword in the DDL.
        _indicesDownloadTasks.add(TableInfo.Index("index_download_tasks_sourceKey", true,
            listOf("sourceKey"), listOf("ASC")))
        val _infoDownloadTasks: TableInfo = TableInfo("download_tasks", _columnsDownloadTasks,
            _foreignKeysDownloadTasks, _indicesDownloadTasks)
        val _existingDownloadTasks: TableInfo = read(connection, "download_tasks")
        if (!_infoDownloadTasks.equals(_existingDownloadTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |download_tasks(com.tordelix.android.comicmanager.models.DownloadTask).
              | Expected:
              |""".trimMargin() + _infoDownloadTasks + """
              |
              | Found:
              |""".trimMargin() + _existingDownloadTasks)
        }
        // Reached only after all six tables match, and this result lets the open continue.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views are registered, so observers are notified only for the six named
   * tables, each under its own name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Table names must match the DDL exactly; a table missing from this list would not notify
    // observers when it changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "comics", "nests", "pages",
        "import_tasks", "cloud_drives", "download_tasks")
  }

  /**
   * Deletes every row from the six tables but keeps the schema. The true flag tells performClear
   * that foreign keys are present, which matters here because pages reference comics and comics
   * reference nests.
   */
  public override fun clearAllTables() {
    super.performClear(true, "comics", "nests", "pages", "import_tasks", "cloud_drives",
        "download_tasks")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports it needs, so the
   * database can check that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ComicDao::class, ComicDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CloudDao::class, CloudDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are declared, so none have to be supplied
   * when the database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so any version upgrade relies on migrations supplied from outside
       * this class.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Repeated calls return the same DAO instance, because the lazy value is created only once.
   */
  public override fun comics(): ComicDao = _comicDao.value

  /**
   * Same lazily created single instance as comics(), but for the cloud DAO.
   */
  public override fun cloud(): CloudDao = _cloudDao.value
}
