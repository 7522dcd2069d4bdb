/*
 * Checks two behaviours of the comic repository against a real ComicDatabase. recordProgress
 * clamps a page index into a comic's page range, and a write for a comic with no pages does not
 * stop writes queued after it. nestComicOrder sorts comics inside a nest by their nest order, with
 * unordered comics after, whatever the input order. The first test polls because recordProgress
 * returns before its write lands.
 */
package com.tordelix.android.comicmanager.repositories

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.comicmanager.persistence.ComicDatabase
import com.tordelix.android.platform.FileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComicRepositoryTest {
    @Test
    fun progressOfAComicWithoutPagesIsClampedAndLaterWritesGoOn() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val database = ComicDatabase.open(context)
        // The repository runs its writes in this scope; with SupervisorJob one failed child does
        // not cancel the others.
        val repository = ComicRepository(database, FileStore(context), CoroutineScope(SupervisorJob()))
        repository.dao.insertComic(Comic(id = "empty", title = "Empty", format = "zip", coverPath = "", pageCount = 0, lastReadPageIndex = 4))
        repository.dao.insertComic(Comic(id = "ten", title = "Ten", format = "zip", coverPath = "", pageCount = 10))

        // With 0 pages there is no valid index, so 3 is expected to end as 0, replacing the stored
        // 4.
        repository.recordProgress("empty", 3)
        // With 10 pages the last index is 9, so 12 clamps to 9.
        repository.recordProgress("ten", 12)
        // Waits on the later write only and then reads the earlier one, so it relies on writes
        // being applied in call order.
        withTimeout(5_000) { while (repository.dao.comic("ten")!!.lastReadPageIndex != 9) delay(20) }
        assertEquals(0, repository.dao.comic("empty")!!.lastReadPageIndex)
        database.close()
    }

    @Test
    fun nestOrderIsTheSameWhateverOrderTheComicsArriveIn() {
        // Ordered comics whose titles disagree with their orders, beside one without an order.
        val first = Comic(id = "a", title = "C", format = "zip", coverPath = "", pageCount = 1, nestOrder = 1)
        val second = Comic(id = "b", title = "A", format = "zip", coverPath = "", pageCount = 1, nestOrder = 2)
        val unordered = Comic(id = "c", title = "B", format = "zip", coverPath = "", pageCount = 1)
        // Three arrangements of the same comics: by title alone they would sort A, B, C, but the
        // expected order is nest order 1, 2, then the unordered one.
        for (input in listOf(listOf(first, second, unordered), listOf(unordered, second, first), listOf(second, unordered, first))) {
            assertEquals(listOf(first, second, unordered), input.sortedWith(nestComicOrder))
        }
    }
}
