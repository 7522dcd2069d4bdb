/*
 * Stores cloud drive records in the cloud_drives table and download tasks in the download_tasks
 * table by running SQL on connections from a RoomDatabase. Writes run through performSuspending on
 * a writable connection inside a transaction. One-shot reads use a read-only connection without a
 * transaction. The observe methods wrap their query in createFlow, which runs it again after
 * writes to its table. Each query prepares one statement, binds 1-based parameters, finds columns
 * by name, maps rows into CloudDrive or DownloadTask in constructor order, and closes the
 * statement in a finally block.
 */
package com.tordelix.android.clouddrivemanager

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.DownloadTask

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements CloudDao on top of the RoomDatabase held in __db, which supplies the connection for
 * every method. The only other state is the two adapter fields, which hold fixed SQL and binding
 * logic. The annotation hides unchecked-cast, deprecation and redundant-projection warnings for
 * the whole class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class CloudDao_Impl(
  private val __db: RoomDatabase,
) : CloudDao {
  /**
   * Writes one complete DownloadTask row. Because of the OR ABORT conflict clause, a row that
   * breaks a table constraint, such as a duplicate key, makes the statement fail with an
   * exception. In that case the existing row is kept rather than replaced, and the table is left
   * as it was before the statement.
   */
  private val insertAdapterOfDownloadTask: EntityInsertAdapter<DownloadTask> = object :
      EntityInsertAdapter<DownloadTask>() {
      // Names all seventeen columns so that placeholders 1 to 17 line up with the bind calls
      // below. A new DownloadTask field needs a column name, a ? and a bind call at the same
      // position here, plus matching reads in every row mapper in this class.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `download_tasks` (`id`,`driveId`,`sourceKey`,`fileId`,`fileName`,`parentId`,`size`,`sourceEtag`,`nestId`,`state`,`stage`,`downloadedBytes`,`httpEtag`,`httpLastModified`,`error`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds fields in column-list order. Non-null String and Long fields are bound directly.
      // Each of the four nullable fields (nestId, httpEtag, httpLastModified, error) is first
      // copied into a local, so the null check and the bind see the same value. A Kotlin null
      // becomes SQL NULL, not text.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadTask) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.driveId)
          statement.bindText(3, entity.sourceKey)
          statement.bindText(4, entity.fileId)
          statement.bindText(5, entity.fileName)
          statement.bindText(6, entity.parentId)
          // size and downloadedBytes are Long, so a byte count above the Int range, such as
          // 5,000,000,000, is stored without truncation.
          statement.bindLong(7, entity.size)
          statement.bindText(8, entity.sourceEtag)
          val _tmpNestId: String? = entity.nestId
          if (_tmpNestId == null) {
              // bindNull is used because bindText takes a non-null String, so a missing nestId
              // cannot be passed to it.
              statement.bindNull(9)
          } else {
              statement.bindText(9, _tmpNestId)
          }
          // state and stage are stored as plain text. Later queries compare state against the
          // literals 'waiting', 'downloading', 'handling' and 'completed', so the text written
          // here must match them exactly to be picked up.
          statement.bindText(10, entity.state)
          statement.bindText(11, entity.stage)
          statement.bindLong(12, entity.downloadedBytes)
          val _tmpHttpEtag: String? = entity.httpEtag
          if (_tmpHttpEtag == null) {
              statement.bindNull(13)
          } else {
              statement.bindText(13, _tmpHttpEtag)
          }
          val _tmpHttpLastModified: String? = entity.httpLastModified
          if (_tmpHttpLastModified == null) {
              statement.bindNull(14)
          } else {
              statement.bindText(14, _tmpHttpLastModified)
          }
          val _tmpError: String? = entity.error
          if (_tmpError == null) {
              statement.bindNull(15)
          } else {
              statement.bindText(15, _tmpError)
          }
          // createdAt is the sort key of the download list queries, and updatedAt is the column
          // the state and progress updates overwrite.
          statement.bindLong(16, entity.createdAt)
          statement.bindLong(17, entity.updatedAt)
      }
  }

  /**
   * Saves a CloudDrive as insert-or-update. The upsert adapter first tries the INSERT below. If
   * that INSERT fails on a uniqueness conflict, the adapter runs the UPDATE keyed on id instead.
   * Saving the same id twice therefore leaves one row holding the newer values.
   */
  private val upsertAdapterOfCloudDrive: EntityUpsertAdapter<CloudDrive> = EntityUpsertAdapter<CloudDrive>(object :
      EntityInsertAdapter<CloudDrive>() {
      // A plain INSERT with no OR clause, so a duplicate key raises a constraint error. That error
      // is how the upsert adapter detects the conflict and switches to the UPDATE.
      protected override fun createQuery(): String =
          "INSERT INTO `cloud_drives` (`id`,`driveType`,`name`,`userId`,`nickname`,`createdAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CloudDrive) {
          statement.bindText(1, entity.id)
          // driveType is an Int widened to Long for binding. Readers narrow it back with toInt(),
          // so a value such as 2 round-trips unchanged.
          statement.bindLong(2, entity.driveType.toLong())
          statement.bindText(3, entity.name)
          statement.bindText(4, entity.userId)
          statement.bindText(5, entity.nickname)
          statement.bindLong(6, entity.createdAt)
      }
  }, object : EntityDeleteOrUpdateAdapter<CloudDrive>() {
      // Rewrites all six columns of the row whose id matches, including id itself, which is set to
      // the same value it is looked up by.
      protected override fun createQuery(): String =
          "UPDATE `cloud_drives` SET `id` = ?,`driveType` = ?,`name` = ?,`userId` = ?,`nickname` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CloudDrive) {
          statement.bindText(1, entity.id)
          statement.bindLong(2, entity.driveType.toLong())
          statement.bindText(3, entity.name)
          statement.bindText(4, entity.userId)
          statement.bindText(5, entity.nickname)
          statement.bindLong(6, entity.createdAt)
          // Parameter 7 is the WHERE key and reuses entity.id. The update can therefore only touch
          // the row with the drive's own id and never changes that key.
          statement.bindText(7, entity.id)
      }
  })

  /**
   * Inserts one task in a write transaction (read-only false, transaction true). A constraint
   * failure from the OR ABORT insert reaches the caller as an exception, and nothing is written.
   */
  override suspend fun insertDownload(task: DownloadTask): Unit = performSuspending(__db, false, true) {
      _connection ->
      insertAdapterOfDownloadTask.insert(_connection, task)
  }

  /**
   * Inserts a new drive or overwrites the row with the same id. Both steps run inside one write
   * transaction, so the insert attempt and the fallback update commit together.
   */
  override suspend fun saveDrive(drive: CloudDrive): Unit = performSuspending(__db, false, true) { _connection ->
      upsertAdapterOfCloudDrive.upsert(_connection, drive)
  }

  /**
   * Returns a Flow that runs the query when collected and again after each write to cloud_drives,
   * emitting the full ordered list each time. An empty table produces an empty list, not a missing
   * value.
   */
  override fun observeDrives(): Flow<List<CloudDrive>> {
      // Ordering by createdAt and then by id gives drives with equal timestamps a fixed order.
      // This keeps repeated emissions and the drives() snapshot in the same sequence.
      val _sql: String = "SELECT * FROM cloud_drives ORDER BY createdAt, id"
      // The array names the only table whose changes cause the query to run again. The false
      // argument means the query itself does not run in a transaction.
      return createFlow(__db, false, arrayOf("cloud_drives")) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        // The finally clause closes the prepared statement whether mapping succeeds or a lookup
        // throws, so each run of the query releases its statement.
        try {
          // Column positions are looked up once, by name, before any row is stepped, because
          // SELECT * is matched by name rather than by position. A missing column throws here
          // before any row is read.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveType: Int = getColumnIndexOrThrow(_stmt, "driveType")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
          val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          // Starts empty, so a table with no rows yields an empty list rather than null.
          val _result: MutableList<CloudDrive> = mutableListOf()
          // step() moves to the next row and returns false after the last one, so the loop adds
          // exactly one CloudDrive per row.
          while (_stmt.step()) {
            val _item: CloudDrive
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveType: Int
            // Reads the integer column as Long and narrows it to Int, the reverse of the widening
            // in the upsert adapter.
            _tmpDriveType = _stmt.getLong(_columnIndexOfDriveType).toInt()
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpUserId: String
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
            val _tmpNickname: String
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            // Arguments follow the constructor order: id, driveType, name, userId, nickname,
            // createdAt. If CloudDrive's constructor is reordered, this call must change in every
            // reader here.
            _item = CloudDrive(_tmpId,_tmpDriveType,_tmpName,_tmpUserId,_tmpNickname,_tmpCreatedAt)
            _result.add(_item)
          }
          // The list is the lambda's last expression and so its result. Returning from inside try
          // still runs finally, so the statement is closed before the list is handed on.
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Same query and mapping as observeDrives, but it runs once and returns a snapshot list. Writes
   * made afterwards are not reflected in it.
   */
  override suspend fun drives(): List<CloudDrive> {
      val _sql: String = "SELECT * FROM cloud_drives ORDER BY createdAt, id"
      // The arguments true and false mean a read-only connection with no transaction. The method
      // runs a single SELECT, so it reads one state of the table.
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveType: Int = getColumnIndexOrThrow(_stmt, "driveType")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
          val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _result: MutableList<CloudDrive> = mutableListOf()
          while (_stmt.step()) {
            val _item: CloudDrive
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveType: Int
            _tmpDriveType = _stmt.getLong(_columnIndexOfDriveType).toInt()
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpUserId: String
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
            val _tmpNickname: String
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            _item = CloudDrive(_tmpId,_tmpDriveType,_tmpName,_tmpUserId,_tmpNickname,_tmpCreatedAt)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Looks up a drive by id and returns null when no row matches. Only the first row is read, so
   * any further rows with the same id would be ignored.
   */
  override suspend fun drive(id: String): CloudDrive? {
      val _sql: String = "SELECT * FROM cloud_drives WHERE id = ?"
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        // Parameter positions are 1-based, and the single ? in the WHERE clause is position 1.
        var _argIndex: Int = 1
        try {
          _stmt.bindText(_argIndex, id)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveType: Int = getColumnIndexOrThrow(_stmt, "driveType")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
          val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          // Declared without a value and assigned in exactly one branch of the step() check, which
          // Kotlin requires before a val is used.
          val _result: CloudDrive?
          if (_stmt.step()) {
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveType: Int
            _tmpDriveType = _stmt.getLong(_columnIndexOfDriveType).toInt()
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpUserId: String
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
            val _tmpNickname: String
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            _result = CloudDrive(_tmpId,_tmpDriveType,_tmpName,_tmpUserId,_tmpNickname,_tmpCreatedAt)
          } else {
            // A false from step() means the query produced no row, which is the only path to a
            // null result.
            _result = null
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Finds a drive by the pair driveType and userId. LIMIT 1 stops at the first match, and since
   * there is no ORDER BY, which row that is is not fixed when several drives share the pair.
   */
  override suspend fun driveForUser(userId: String, driveType: Int): CloudDrive? {
      val _sql: String = "SELECT * FROM cloud_drives WHERE driveType = ? AND userId = ? LIMIT 1"
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
          // Binds follow the order of the placeholders: driveType is the first ? and userId the
          // second. Swapping these positions would compare each column against the wrong value.
          _stmt.bindLong(_argIndex, driveType.toLong())
          _argIndex = 2
          _stmt.bindText(_argIndex, userId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveType: Int = getColumnIndexOrThrow(_stmt, "driveType")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
          val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _result: CloudDrive?
          if (_stmt.step()) {
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveType: Int
            _tmpDriveType = _stmt.getLong(_columnIndexOfDriveType).toInt()
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpUserId: String
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
            val _tmpNickname: String
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            _result = CloudDrive(_tmpId,_tmpDriveType,_tmpName,_tmpUserId,_tmpNickname,_tmpCreatedAt)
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
   * Emits every download task, newest createdAt first. The query runs again after each write to
   * download_tasks, including each downloadProgress call, so collectors receive a fresh list for
   * every progress write.
   */
  override fun observeDownloads(): Flow<List<DownloadTask>> {
      // Only createdAt is ordered, so tasks with the same createdAt have no defined order relative
      // to each other between emissions.
      val _sql: String = "SELECT * FROM download_tasks ORDER BY createdAt DESC"
      return createFlow(__db, false, arrayOf("download_tasks")) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(_stmt, "driveId")
          val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
          val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
          val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
          val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfSourceEtag: Int = getColumnIndexOrThrow(_stmt, "sourceEtag")
          val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
          val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
          val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
          val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
          val _columnIndexOfHttpEtag: Int = getColumnIndexOrThrow(_stmt, "httpEtag")
          val _columnIndexOfHttpLastModified: Int = getColumnIndexOrThrow(_stmt, "httpLastModified")
          val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<DownloadTask> = mutableListOf()
          while (_stmt.step()) {
            val _item: DownloadTask
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveId: String
            _tmpDriveId = _stmt.getText(_columnIndexOfDriveId)
            val _tmpSourceKey: String
            _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
            val _tmpFileId: String
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
            val _tmpParentId: String
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpSourceEtag: String
            _tmpSourceEtag = _stmt.getText(_columnIndexOfSourceEtag)
            // nestId is nullable, so isNull is checked before reading, turning SQL NULL into
            // Kotlin null instead of text. The same pattern covers httpEtag, httpLastModified and
            // error below.
            val _tmpNestId: String?
            if (_stmt.isNull(_columnIndexOfNestId)) {
              _tmpNestId = null
            } else {
              _tmpNestId = _stmt.getText(_columnIndexOfNestId)
            }
            val _tmpState: String
            _tmpState = _stmt.getText(_columnIndexOfState)
            val _tmpStage: String
            _tmpStage = _stmt.getText(_columnIndexOfStage)
            val _tmpDownloadedBytes: Long
            _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
            val _tmpHttpEtag: String?
            if (_stmt.isNull(_columnIndexOfHttpEtag)) {
              _tmpHttpEtag = null
            } else {
              _tmpHttpEtag = _stmt.getText(_columnIndexOfHttpEtag)
            }
            val _tmpHttpLastModified: String?
            if (_stmt.isNull(_columnIndexOfHttpLastModified)) {
              _tmpHttpLastModified = null
            } else {
              _tmpHttpLastModified = _stmt.getText(_columnIndexOfHttpLastModified)
            }
            val _tmpError: String?
            if (_stmt.isNull(_columnIndexOfError)) {
              _tmpError = null
            } else {
              _tmpError = _stmt.getText(_columnIndexOfError)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            // Passes seventeen constructor arguments in DownloadTask's declared order, which
            // matches the insert adapter's column list.
            _item =
                DownloadTask(_tmpId,_tmpDriveId,_tmpSourceKey,_tmpFileId,_tmpFileName,_tmpParentId,_tmpSize,_tmpSourceEtag,_tmpNestId,_tmpState,_tmpStage,_tmpDownloadedBytes,_tmpHttpEtag,_tmpHttpLastModified,_tmpError,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Reads one task by id as a snapshot on a read-only connection and returns null when the id is
   * unknown.
   */
  override suspend fun download(id: String): DownloadTask? {
      val _sql: String = "SELECT * FROM download_tasks WHERE id = ?"
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
          _stmt.bindText(_argIndex, id)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(_stmt, "driveId")
          val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
          val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
          val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
          val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfSourceEtag: Int = getColumnIndexOrThrow(_stmt, "sourceEtag")
          val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
          val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
          val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
          val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
          val _columnIndexOfHttpEtag: Int = getColumnIndexOrThrow(_stmt, "httpEtag")
          val _columnIndexOfHttpLastModified: Int = getColumnIndexOrThrow(_stmt, "httpLastModified")
          val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: DownloadTask?
          if (_stmt.step()) {
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveId: String
            _tmpDriveId = _stmt.getText(_columnIndexOfDriveId)
            val _tmpSourceKey: String
            _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
            val _tmpFileId: String
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
            val _tmpParentId: String
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpSourceEtag: String
            _tmpSourceEtag = _stmt.getText(_columnIndexOfSourceEtag)
            val _tmpNestId: String?
            if (_stmt.isNull(_columnIndexOfNestId)) {
              _tmpNestId = null
            } else {
              _tmpNestId = _stmt.getText(_columnIndexOfNestId)
            }
            val _tmpState: String
            _tmpState = _stmt.getText(_columnIndexOfState)
            val _tmpStage: String
            _tmpStage = _stmt.getText(_columnIndexOfStage)
            val _tmpDownloadedBytes: Long
            _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
            val _tmpHttpEtag: String?
            if (_stmt.isNull(_columnIndexOfHttpEtag)) {
              _tmpHttpEtag = null
            } else {
              _tmpHttpEtag = _stmt.getText(_columnIndexOfHttpEtag)
            }
            val _tmpHttpLastModified: String?
            if (_stmt.isNull(_columnIndexOfHttpLastModified)) {
              _tmpHttpLastModified = null
            } else {
              _tmpHttpLastModified = _stmt.getText(_columnIndexOfHttpLastModified)
            }
            val _tmpError: String?
            if (_stmt.isNull(_columnIndexOfError)) {
              _tmpError = null
            } else {
              _tmpError = _stmt.getText(_columnIndexOfError)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _result =
                DownloadTask(_tmpId,_tmpDriveId,_tmpSourceKey,_tmpFileId,_tmpFileName,_tmpParentId,_tmpSize,_tmpSourceEtag,_tmpNestId,_tmpState,_tmpStage,_tmpDownloadedBytes,_tmpHttpEtag,_tmpHttpLastModified,_tmpError,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Watches one task by id. The query runs again after any write to download_tasks, not only
   * writes to this row. While no row with the id exists, for example after deleteDownload, the
   * Flow emits null.
   */
  override fun observeDownload(id: String): Flow<DownloadTask?> {
      val _sql: String = "SELECT * FROM download_tasks WHERE id = ?"
      // Watches the same table as observeDownloads, so both Flows run their queries again after
      // the same writes.
      return createFlow(__db, false, arrayOf("download_tasks")) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
          _stmt.bindText(_argIndex, id)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(_stmt, "driveId")
          val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
          val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
          val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
          val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfSourceEtag: Int = getColumnIndexOrThrow(_stmt, "sourceEtag")
          val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
          val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
          val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
          val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
          val _columnIndexOfHttpEtag: Int = getColumnIndexOrThrow(_stmt, "httpEtag")
          val _columnIndexOfHttpLastModified: Int = getColumnIndexOrThrow(_stmt, "httpLastModified")
          val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: DownloadTask?
          if (_stmt.step()) {
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveId: String
            _tmpDriveId = _stmt.getText(_columnIndexOfDriveId)
            val _tmpSourceKey: String
            _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
            val _tmpFileId: String
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
            val _tmpParentId: String
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpSourceEtag: String
            _tmpSourceEtag = _stmt.getText(_columnIndexOfSourceEtag)
            val _tmpNestId: String?
            if (_stmt.isNull(_columnIndexOfNestId)) {
              _tmpNestId = null
            } else {
              _tmpNestId = _stmt.getText(_columnIndexOfNestId)
            }
            val _tmpState: String
            _tmpState = _stmt.getText(_columnIndexOfState)
            val _tmpStage: String
            _tmpStage = _stmt.getText(_columnIndexOfStage)
            val _tmpDownloadedBytes: Long
            _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
            val _tmpHttpEtag: String?
            if (_stmt.isNull(_columnIndexOfHttpEtag)) {
              _tmpHttpEtag = null
            } else {
              _tmpHttpEtag = _stmt.getText(_columnIndexOfHttpEtag)
            }
            val _tmpHttpLastModified: String?
            if (_stmt.isNull(_columnIndexOfHttpLastModified)) {
              _tmpHttpLastModified = null
            } else {
              _tmpHttpLastModified = _stmt.getText(_columnIndexOfHttpLastModified)
            }
            val _tmpError: String?
            if (_stmt.isNull(_columnIndexOfError)) {
              _tmpError = null
            } else {
              _tmpError = _stmt.getText(_columnIndexOfError)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _result =
                DownloadTask(_tmpId,_tmpDriveId,_tmpSourceKey,_tmpFileId,_tmpFileName,_tmpParentId,_tmpSize,_tmpSourceEtag,_tmpNestId,_tmpState,_tmpStage,_tmpDownloadedBytes,_tmpHttpEtag,_tmpHttpLastModified,_tmpError,_tmpCreatedAt,_tmpUpdatedAt)
          } else {
            // A missing row is passed on as null rather than ending the Flow, so the collector
            // keeps receiving values if a task with this id is inserted later.
            _result = null
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Finds a task by sourceKey, returning the first match or null. With LIMIT 1 and no ORDER BY,
   * which task is returned is not fixed when several share the key.
   */
  override suspend fun downloadForSource(key: String): DownloadTask? {
      val _sql: String = "SELECT * FROM download_tasks WHERE sourceKey = ? LIMIT 1"
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
          _stmt.bindText(_argIndex, key)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(_stmt, "driveId")
          val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
          val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
          val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
          val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfSourceEtag: Int = getColumnIndexOrThrow(_stmt, "sourceEtag")
          val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
          val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
          val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
          val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
          val _columnIndexOfHttpEtag: Int = getColumnIndexOrThrow(_stmt, "httpEtag")
          val _columnIndexOfHttpLastModified: Int = getColumnIndexOrThrow(_stmt, "httpLastModified")
          val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: DownloadTask?
          if (_stmt.step()) {
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveId: String
            _tmpDriveId = _stmt.getText(_columnIndexOfDriveId)
            val _tmpSourceKey: String
            _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
            val _tmpFileId: String
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
            val _tmpParentId: String
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpSourceEtag: String
            _tmpSourceEtag = _stmt.getText(_columnIndexOfSourceEtag)
            val _tmpNestId: String?
            if (_stmt.isNull(_columnIndexOfNestId)) {
              _tmpNestId = null
            } else {
              _tmpNestId = _stmt.getText(_columnIndexOfNestId)
            }
            val _tmpState: String
            _tmpState = _stmt.getText(_columnIndexOfState)
            val _tmpStage: String
            _tmpStage = _stmt.getText(_columnIndexOfStage)
            val _tmpDownloadedBytes: Long
            _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
            val _tmpHttpEtag: String?
            if (_stmt.isNull(_columnIndexOfHttpEtag)) {
              _tmpHttpEtag = null
            } else {
              _tmpHttpEtag = _stmt.getText(_columnIndexOfHttpEtag)
            }
            val _tmpHttpLastModified: String?
            if (_stmt.isNull(_columnIndexOfHttpLastModified)) {
              _tmpHttpLastModified = null
            } else {
              _tmpHttpLastModified = _stmt.getText(_columnIndexOfHttpLastModified)
            }
            val _tmpError: String?
            if (_stmt.isNull(_columnIndexOfError)) {
              _tmpError = null
            } else {
              _tmpError = _stmt.getText(_columnIndexOfError)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _result =
                DownloadTask(_tmpId,_tmpDriveId,_tmpSourceKey,_tmpFileId,_tmpFileName,_tmpParentId,_tmpSize,_tmpSourceEtag,_tmpNestId,_tmpState,_tmpStage,_tmpDownloadedBytes,_tmpHttpEtag,_tmpHttpLastModified,_tmpError,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Returns every task with the given driveId as a snapshot, and an unknown id gives an empty
   * list. The query has no ORDER BY, so the order of the list is whatever SQLite produces.
   */
  override suspend fun downloadsForDrive(id: String): List<DownloadTask> {
      val _sql: String = "SELECT * FROM download_tasks WHERE driveId = ?"
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, id)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(_stmt, "driveId")
          val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
          val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
          val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
          val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfSourceEtag: Int = getColumnIndexOrThrow(_stmt, "sourceEtag")
          val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
          val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
          val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
          val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
          val _columnIndexOfHttpEtag: Int = getColumnIndexOrThrow(_stmt, "httpEtag")
          val _columnIndexOfHttpLastModified: Int = getColumnIndexOrThrow(_stmt, "httpLastModified")
          val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<DownloadTask> = mutableListOf()
          while (_stmt.step()) {
            val _item: DownloadTask
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveId: String
            _tmpDriveId = _stmt.getText(_columnIndexOfDriveId)
            val _tmpSourceKey: String
            _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
            val _tmpFileId: String
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
            val _tmpParentId: String
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpSourceEtag: String
            _tmpSourceEtag = _stmt.getText(_columnIndexOfSourceEtag)
            val _tmpNestId: String?
            if (_stmt.isNull(_columnIndexOfNestId)) {
              _tmpNestId = null
            } else {
              _tmpNestId = _stmt.getText(_columnIndexOfNestId)
            }
            val _tmpState: String
            _tmpState = _stmt.getText(_columnIndexOfState)
            val _tmpStage: String
            _tmpStage = _stmt.getText(_columnIndexOfStage)
            val _tmpDownloadedBytes: Long
            _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
            val _tmpHttpEtag: String?
            if (_stmt.isNull(_columnIndexOfHttpEtag)) {
              _tmpHttpEtag = null
            } else {
              _tmpHttpEtag = _stmt.getText(_columnIndexOfHttpEtag)
            }
            val _tmpHttpLastModified: String?
            if (_stmt.isNull(_columnIndexOfHttpLastModified)) {
              _tmpHttpLastModified = null
            } else {
              _tmpHttpLastModified = _stmt.getText(_columnIndexOfHttpLastModified)
            }
            val _tmpError: String?
            if (_stmt.isNull(_columnIndexOfError)) {
              _tmpError = null
            } else {
              _tmpError = _stmt.getText(_columnIndexOfError)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                DownloadTask(_tmpId,_tmpDriveId,_tmpSourceKey,_tmpFileId,_tmpFileName,_tmpParentId,_tmpSize,_tmpSourceEtag,_tmpNestId,_tmpState,_tmpStage,_tmpDownloadedBytes,_tmpHttpEtag,_tmpHttpLastModified,_tmpError,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Returns the tasks whose state is one of three literal strings, oldest createdAt first. Any
   * other state value, such as 'completed', is excluded.
   */
  override suspend fun recoverableDownloads(): List<DownloadTask> {
      val _sql: String =
          "SELECT * FROM download_tasks WHERE state IN ('waiting','downloading','handling') ORDER BY createdAt"
      // Runs on a read-only connection, so it returns the matching tasks as they stood when the
      // SELECT ran.
      return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(_stmt, "driveId")
          val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
          val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
          val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
          val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfSourceEtag: Int = getColumnIndexOrThrow(_stmt, "sourceEtag")
          val _columnIndexOfNestId: Int = getColumnIndexOrThrow(_stmt, "nestId")
          val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
          val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
          val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
          val _columnIndexOfHttpEtag: Int = getColumnIndexOrThrow(_stmt, "httpEtag")
          val _columnIndexOfHttpLastModified: Int = getColumnIndexOrThrow(_stmt, "httpLastModified")
          val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<DownloadTask> = mutableListOf()
          while (_stmt.step()) {
            val _item: DownloadTask
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpDriveId: String
            _tmpDriveId = _stmt.getText(_columnIndexOfDriveId)
            val _tmpSourceKey: String
            _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
            val _tmpFileId: String
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
            val _tmpParentId: String
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpSourceEtag: String
            _tmpSourceEtag = _stmt.getText(_columnIndexOfSourceEtag)
            val _tmpNestId: String?
            if (_stmt.isNull(_columnIndexOfNestId)) {
              _tmpNestId = null
            } else {
              _tmpNestId = _stmt.getText(_columnIndexOfNestId)
            }
            val _tmpState: String
            _tmpState = _stmt.getText(_columnIndexOfState)
            val _tmpStage: String
            _tmpStage = _stmt.getText(_columnIndexOfStage)
            val _tmpDownloadedBytes: Long
            _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
            val _tmpHttpEtag: String?
            if (_stmt.isNull(_columnIndexOfHttpEtag)) {
              _tmpHttpEtag = null
            } else {
              _tmpHttpEtag = _stmt.getText(_columnIndexOfHttpEtag)
            }
            val _tmpHttpLastModified: String?
            if (_stmt.isNull(_columnIndexOfHttpLastModified)) {
              _tmpHttpLastModified = null
            } else {
              _tmpHttpLastModified = _stmt.getText(_columnIndexOfHttpLastModified)
            }
            val _tmpError: String?
            if (_stmt.isNull(_columnIndexOfError)) {
              _tmpError = null
            } else {
              _tmpError = _stmt.getText(_columnIndexOfError)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                DownloadTask(_tmpId,_tmpDriveId,_tmpSourceKey,_tmpFileId,_tmpFileName,_tmpParentId,_tmpSize,_tmpSourceEtag,_tmpNestId,_tmpState,_tmpStage,_tmpDownloadedBytes,_tmpHttpEtag,_tmpHttpLastModified,_tmpError,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }

  /**
   * Changes only the name of the drive with the given id, inside a write transaction. When no row
   * matches, the UPDATE changes nothing, raises no error, and the caller learns no row count.
   */
  override suspend fun renameDrive(id: String, name: String): Unit = performSuspending(__db, false, true) { _connection
      ->
      val _sql: String = "UPDATE cloud_drives SET name = ? WHERE id = ?"
      // The statement is prepared on the transaction's connection and closed in finally before the
      // transaction block returns.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // A single step() executes the UPDATE. Its boolean result is ignored because an UPDATE
        // returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
  }

  /**
   * Deletes the drive row with the given id, and an unknown id changes nothing. The statement
   * names only the cloud_drives table.
   */
  override suspend fun deleteDrive(id: String): Unit = performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM cloud_drives WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
  }

  /**
   * Sets state, stage, error and updatedAt of one task in a single UPDATE, so readers never see
   * the state changed without its stage. A null error is written as SQL NULL, which clears any
   * earlier error text.
   */
  override suspend fun downloadState(
    id: String,
    state: String,
    stage: String,
    error: String?,
    time: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
      val _sql: String =
          "UPDATE download_tasks SET state = ?, stage = ?, error = ?, updatedAt = ? WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, stage)
        _argIndex = 3
        // error is the only nullable argument in this method, so it alone needs the bindNull
        // branch.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 4
        // time goes into updatedAt only. createdAt keeps its inserted value, so state changes
        // never move a task in the createdAt-ordered lists.
        _stmt.bindLong(_argIndex, time)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
  }

  /**
   * Records download progress. bytes replaces downloadedBytes rather than adding to it, so a call
   * with 4096 after a call with 1024 leaves 4096. etag and modified likewise replace the stored
   * values, and updatedAt is set to time.
   */
  override suspend fun downloadProgress(
    id: String,
    bytes: Long,
    etag: String?,
    modified: String?,
    time: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
      val _sql: String =
          "UPDATE download_tasks SET downloadedBytes = ?, httpEtag = ?, httpLastModified = ?, updatedAt = ? WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bytes)
        _argIndex = 2
        // A null etag is stored as NULL and overwrites any earlier value, so keeping a previous
        // etag requires passing it again.
        if (etag == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, etag)
        }
        _argIndex = 3
        // Same null handling for the last-modified value, which goes in position 3.
        if (modified == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, modified)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, time)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
  }

  /**
   * Removes one task by id, and an unknown id changes nothing. A collector of observeDownload for
   * that id then receives null.
   */
  override suspend fun deleteDownload(id: String): Unit = performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM download_tasks WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
  }

  /**
   * Deletes every task whose state is exactly 'completed' and leaves all others, including those
   * recoverableDownloads returns.
   */
  override suspend fun clearCompletedDownloads(): Unit = performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM download_tasks WHERE state = 'completed'"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step() runs the DELETE, and this statement has no parameters to bind.
        _stmt.step()
      } finally {
        _stmt.close()
      }
  }

  /**
   * Reports the type converter classes this DAO needs from the database.
   */
  public companion object {
      /**
       * Empty because every column maps directly to a String, Long or Int field.
       */
      public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
