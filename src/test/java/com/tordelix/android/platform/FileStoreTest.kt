/*
 * Checks two file helpers. FileStore builds comic and staging folders only from UUID ids and
 * resolves relative paths only inside its library root. AppCache totals and deletes only the
 * folders it manages, such as shared page images, per-comic reader caches and finished feedback
 * folders. It leaves a feedback folder marked as in use and the library's own files alone.
 */
package com.tordelix.android.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun idsMustBeUuidsAndPathsStayInsideTheLibrary() {
        val store = FileStore(context)
        val id = UUID.randomUUID().toString()
        // A UUID id maps straight to a folder under the root.
        assertEquals(File(store.root, id), store.comicDirectory(id))
        // Any id that is not a UUID is refused, which also shuts out paths that climb out of the
        // root.
        assertThrows(IllegalArgumentException::class.java) { store.comicDirectory("../escape") }
        assertThrows(IllegalArgumentException::class.java) { store.stagingDirectory("abc") }
        // The resolved file is canonical, so callers get the real path inside the root.
        assertEquals(File(store.root, "$id/pages/1.jpg").canonicalFile, store.resolve("$id/pages/1.jpg"))
        assertThrows(IllegalArgumentException::class.java) { store.resolve("../outside.txt") }
        // An empty path is refused as well, not taken as the root itself.
        assertThrows(IllegalArgumentException::class.java) { store.resolve("") }
    }

    @Test fun cacheCountsAndClearsOnlyTheFoldersItManages() = runBlocking {
        val cache = AppCache(context)
        fun write(file: File, size: Int) = file.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        val share = write(File(context.cacheDir, "page_shares/p.png"), 100)
        // A reader_cache folder inside a comic's library folder counts as cache, unlike the comic
        // file saved at the library root below.
        val reader = write(File(context.filesDir, "library/${UUID.randomUUID()}/reader_cache/0.bin"), 50)
        val active = write(File(context.cacheDir, "feedback_staging/open/log.txt"), 7)
        val done = write(File(context.cacheDir, "feedback_staging/done/log.txt"), 3)
        val kept = write(File(context.filesDir, "library/book.cbz"), 1_000)
        // The open feedback folder is protected, so its 7 bytes must survive the clear.
        cache.protectFeedbackSession(active.parentFile!!)
        val before = cache.bytes()
        // Other managed files may already exist, so the total is only bounded from below.
        assertTrue(before >= 153)
        // The three deletable files hold 100 + 50 + 3 = 153 bytes; clear's result must equal the
        // earlier total less those 153.
        assertEquals(before - 153, cache.clear())
        assertFalse(share.exists() || reader.exists() || done.exists())
        assertTrue(active.exists() && kept.exists())
    }
}
