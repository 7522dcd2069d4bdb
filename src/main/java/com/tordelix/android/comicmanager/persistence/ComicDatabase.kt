/*
 * Defines the app's Room database over six entity tables at schema version 4 and exposes the comic
 * and cloud DAOs. open chains three migrations, so an install at version 1, 2 or 3 is upgraded
 * step by step to 4. Each migration adds columns with ALTER TABLE. Every NOT NULL column gets a
 * DEFAULT, so rows that already exist get a valid value. The last migration also fills the new
 * page columns for existing data.
 */
package com.tordelix.android.comicmanager.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.tordelix.android.clouddrivemanager.CloudDao
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.Page

/**
 * Raising version requires a matching Migration in open; with exportSchema on, Room writes each
 * version's schema to the configured schema location.
 */
@Database(entities = [Nest::class, Comic::class, Page::class, ImportTask::class, CloudDrive::class, DownloadTask::class], version = 4, exportSchema = true)
abstract class ComicDatabase : RoomDatabase() { abstract fun comics(): ComicDao; abstract fun cloud(): CloudDao

    companion object {
        /** The app's database, file tordelix.db, brought up to this version by the migrations below. */
        fun open(context: Context): ComicDatabase =
            Room.databaseBuilder(context, ComicDatabase::class.java, "tordelix.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()

        /**
         * SQLite refuses to add a NOT NULL column without a default, so existing comics get
         * allTapNext off, animated on, applyToAll off and a 5.0 auto-paging duration.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE comics ADD COLUMN reader_allTapNext INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE comics ADD COLUMN reader_animated INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE comics ADD COLUMN reader_applyToAll INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE comics ADD COLUMN reader_autoPagingDuration REAL NOT NULL DEFAULT 5.0")
        } }

        val MIGRATION_2_3 = object : Migration(2, 3) { override fun migrate(db: SupportSQLiteDatabase) {
            // Existing drives get empty userId and nickname and a createdAt of 0.
            db.execSQL("ALTER TABLE cloud_drives ADD COLUMN userId TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE cloud_drives ADD COLUMN nickname TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE cloud_drives ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
            // Column names, types and nullability have to match the DownloadTask entity, because
            // Room checks the migrated schema against it when the database opens.
            db.execSQL("CREATE TABLE IF NOT EXISTS download_tasks (id TEXT NOT NULL PRIMARY KEY, driveId TEXT NOT NULL, sourceKey TEXT NOT NULL, fileId TEXT NOT NULL, fileName TEXT NOT NULL, parentId TEXT NOT NULL, size INTEGER NOT NULL, sourceEtag TEXT NOT NULL, nestId TEXT, state TEXT NOT NULL, stage TEXT NOT NULL, downloadedBytes INTEGER NOT NULL, httpEtag TEXT, httpLastModified TEXT, error TEXT, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
            // The unique index stops two download tasks from sharing a sourceKey.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_download_tasks_sourceKey ON download_tasks(sourceKey)")
        } }

        val MIGRATION_3_4 = object : Migration(3, 4) { override fun migrate(db: SupportSQLiteDatabase) {
            // Columns with no DEFAULT are nullable, so existing comics get NULL for nestOrder and
            // for the reading source position.
            listOf(
                "nestOrder INTEGER",
                "readingSourcePage INTEGER",
                "readingSourceOffset REAL",
                "reader_autoPages INTEGER NOT NULL DEFAULT 0",
                "reader_autoSplitHorizontalPages INTEGER NOT NULL DEFAULT 0",
                "reader_splitVersion TEXT",
                "reader_borderTrimMode TEXT NOT NULL DEFAULT 'off'",
                "reader_webtoonContentWidthRatio REAL NOT NULL DEFAULT 1.0"
            ).forEach { db.execSQL("ALTER TABLE comics ADD COLUMN $it") }
            // The update below counts the pages of the same comic that have a smaller index, so
            // pages with index 0, 3 and 7 get sourcePage 0, 1 and 2, each covering 0.0 to 1.0.
            listOf("sourcePage INTEGER", "sourceStart REAL", "sourceEnd REAL").forEach {
                db.execSQL("ALTER TABLE pages ADD COLUMN $it")
            }
            // Existing pages map one-to-one onto whole source pages, numbered by their position in the comic.
            db.execSQL("UPDATE pages SET sourcePage = (SELECT COUNT(*) FROM pages p WHERE p.comicId = pages.comicId AND p.`index` < pages.`index`), sourceStart = 0.0, sourceEnd = 1.0")
        } }
    }
}
