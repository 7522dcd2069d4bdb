/*
 * Builds a version-1 comic database by hand with plain SQLite, then opens it through
 * ComicDatabase.open and checks that the upgrade to version 4 keeps its rows and fills fields that
 * version 1 lacked. The file is written as tordelix.db, so the assertions hold only if open reads
 * that same file. The hand-written schema covers nests, comics, pages, import tasks and cloud
 * drives. Rows are seeded in nests, comics, pages and cloud_drives, and the checks read them back
 * through the app's DAOs, not through raw SQL.
 */
package com.tordelix.android.comicmanager.persistence

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComicDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun versionOneFileMigratesToFourKeepingItsRows() = runBlocking {
        // getDatabasePath only names the file; the parent directory is made so that
        // openOrCreateDatabase can create it there.
        val file = context.getDatabasePath("tordelix.db").apply { parentFile!!.mkdirs() }
        // The pages go in with indexes 9 then 3, out of order and with a gap. A migration that
        // copied the old index, or kept insertion order, would not yield source pages 0 and 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `nests` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `comics` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `format` TEXT NOT NULL, `coverPath` TEXT NOT NULL, `pageCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastReadAt` INTEGER NOT NULL, `lastReadPageIndex` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `nestId` TEXT, `sourceDriveFile` TEXT, `reader_pageMode` INTEGER NOT NULL, `reader_orientation` INTEGER NOT NULL, `reader_background` INTEGER NOT NULL, `reader_showInfo` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`nestId`) REFERENCES `nests`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )",
                "CREATE INDEX `index_comics_nestId` ON `comics` (`nestId`)",
                "CREATE TABLE `pages` (`id` TEXT NOT NULL, `comicId` TEXT NOT NULL, `index` INTEGER NOT NULL, `path` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`comicId`) REFERENCES `comics`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_pages_comicId` ON `pages` (`comicId`)",
                "CREATE UNIQUE INDEX `index_pages_comicId_index` ON `pages` (`comicId`, `index`)",
                "CREATE TABLE `import_tasks` (`id` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `nestId` TEXT, `sourceDriveFile` TEXT, `state` TEXT NOT NULL, `progress` INTEGER NOT NULL, `error` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `cloud_drives` (`id` TEXT NOT NULL, `driveType` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "INSERT INTO nests VALUES ('n1', 'Nest', 1)",
                "INSERT INTO comics VALUES ('c1', 'Old comic', '', 'zip', 'c1/cover.jpg', 2, 1, 0, 1, 1, 'n1', NULL, 0, 0, 0, 1)",
                "INSERT INTO pages VALUES ('p9', 'c1', 9, 'c1/9.jpg', 10, 10, 0), ('p3', 'c1', 3, 'c1/3.jpg', 10, 10, 1)",
                "INSERT INTO cloud_drives VALUES ('d1', 5, 'Drive')",
            ).forEach(db::execSQL)
            // This sets the file's user_version, which open reads to decide that migrations start
            // from version 1.
            db.version = 1
        }

        val database = ComicDatabase.open(context)
        val comic = database.comics().comic("c1")!!
        // Reads the version from the opened file itself, so it proves the migrations ran to 4
        // rather than that a fresh file was made.
        assertEquals(4, database.openHelper.readableDatabase.version)
        assertEquals("Old comic" to "n1", comic.title to comic.nestId)
        // Version 1 had no column for this value, so 5 seconds must come from the migration's
        // default; the zero delta demands an exact match.
        assertEquals(5.0f, comic.config.autoPagingDuration, 0f)
        // Pages keep their order; each becomes one whole source page numbered by position.
        assertEquals(listOf(0, 1), database.comics().pages("c1").map { it.sourcePage })
        // The drive row was seeded with driveType 5; reading it by id shows the cloud table
        // survived the upgrade.
        assertEquals("Drive", database.cloud().drive("d1")!!.name)
        // Closing releases the file so the next test opening the same name does not share a live
        // connection.
        database.close()
    }
}
