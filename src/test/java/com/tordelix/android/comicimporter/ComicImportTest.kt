/*
 * Enqueues real files through graph.importer and waits on the task rows the DAO emits until every
 * task has completed or failed. The file tests then check the stored comics, pages and cover
 * files. Between polls the main looper is idled, so work posted to it can run while the coroutine
 * waits. The password test answers the prompts published by ComicImportPasswordMediator, one at a
 * time, by request id. resetWorkManager clears WorkManager's static instances, and
 * ComicImportScreenTest calls it too.
 */
package com.tordelix.android.comicimporter

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.comicimporter.TestFiles.png
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.purchase.AccessReason
import com.tordelix.core.ComicFormat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.junit.Rule
import com.tordelix.android.NativeWarmUp

/** Imports through the library's path: ComicImportCoordinator.enqueue, WorkManager, ComicImportWorker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TordeLixApplication::class)
class ComicImportTest {
    @get:Rule(order = -100) val warmUp = NativeWarmUp()
    private val app = ApplicationProvider.getApplicationContext<TordeLixApplication>()
    private val graph get() = app.graph
    /**
     * Each test writes its input files into the same cache subfolder, so file names are chosen not
     * to clash within a test.
     */
    private val dir = File(app.cacheDir, "picked").apply { mkdirs() }
    /**
     * 30×40 and 20×60 pixel pages; the page checks below expect these sizes in this order.
     */
    private val images = listOf(png(30, 40), png(20, 60))

    @Before
    fun freshWorkManager() = resetWorkManager()

    /**
     * Files are passed as file URIs, the same form a document picker result is read as; nest is
     * the optional target nest id.
     */
    private fun enqueue(vararg files: File, nest: String? = null) = runBlocking { graph.importer.enqueue(files.map(Uri::fromFile), nest) }

    /** Waits until no task is queued or parsing, letting the main looper run meanwhile. */
    private fun awaitTasks(): List<ImportTask> = runBlocking {
        // 600 polls of 100 ms give about a minute; an empty task list passes the check at once,
        // since all is true on no elements.
        repeat(600) {
            val tasks = graph.comics.dao.observeTasks().first()
            if (tasks.all { it.state == "completed" || it.state == "failed" }) return@runBlocking tasks
            shadowOf(Looper.getMainLooper()).idle(); delay(100)
        }
        error("imports did not finish")
    }

    private fun awaitRequest(predicate: (ComicImportPasswordMediator.Request) -> Boolean): ComicImportPasswordMediator.Request = runBlocking {
        // Returns the first pending request the predicate accepts, so a test can wait for a first
        // prompt or for the retry prompt.
        repeat(600) { ComicImportPasswordMediator.request.value?.takeIf(predicate)?.let { return@runBlocking it }; shadowOf(Looper.getMainLooper()).idle(); delay(100) }
        error("no password prompt")
    }

    private fun comics(): List<Comic> = runBlocking { graph.comics.dao.observeComics().first() }

    @Test
    fun importsZipRarPdfEpubAndMobi() {
        // The ZIP lists 2.png before 1.png, so the page order checked below must come from sorting
        // by name, not from the entry order.
        enqueue(
            TestFiles.zip(File(dir, "Zip Comic.zip"), listOf("2.png" to images[1], "1.png" to images[0])),
            File(dir, "Rar Comic.rar").apply { writeBytes(TestFiles.rar(listOf("a/1.png" to images[0], "a/2.png" to images[1]))) },
            TestFiles.pdf(File(dir, "Pdf Comic.pdf"), listOf(30 to 40, 20 to 60)),
            TestFiles.epub(File(dir, "book.epub"), "Epub Comic", images),
            File(dir, "book.mobi").apply { writeBytes(TestFiles.mobi("Mobi Comic", "Author", images)) },
        )
        assertTrue(awaitTasks().all { it.state == "completed" })
        val byTitle = comics().associateBy { it.title }
        assertEquals(setOf("Zip Comic", "Rar Comic", "Pdf Comic", "Epub Comic", "Mobi Comic"), byTitle.keys)
        byTitle.values.forEach { comic ->
            val pages = runBlocking { graph.comics.dao.pages(comic.id) }
            // Every format must yield both pages in order with their pixel sizes.
            assertEquals(listOf(30 to 40, 20 to 60), pages.map { it.width to it.height })
            // The cover path resolves to a non-empty file for every format.
            assertTrue(graph.files.resolve(comic.coverPath).length() > 0)
            assertTrue(pages.all { graph.files.resolve(it.path).isFile })
        }
        assertEquals("Author", byTitle.getValue("Mobi Comic").author)
        // PDF pages keep the page of the source document they came from, counted from 0.
        assertEquals(listOf(0, 1), runBlocking { graph.comics.dao.pages(byTitle.getValue("Pdf Comic").id) }.map { it.sourcePage })
    }

    @Test
    fun passwordZipAsksAgainAfterAWrongPasswordAndRemembersTheRightOne() {
        // Both parts use the same password; the second part's import relies on the first part's
        // remembered password.
        val first = TestFiles.zip(File(dir, "secret-part1.zip"), listOf("1.png" to images[0]), password = "right")
        val second = TestFiles.zip(File(dir, "secret-part2.zip"), listOf("1.png" to images[1]), password = "right")
        enqueue(first)
        // The first prompt for the file is not marked incorrect; the wrong answer is sent without
        // remembering it.
        val asked = awaitRequest { !it.incorrect }
        ComicImportPasswordMediator.finish(asked.id, "wrong".toCharArray(), remember = false)
        // After a wrong password, a new request with incorrect set must appear.
        val again = awaitRequest { it.incorrect }
        ComicImportPasswordMediator.finish(again.id, "right".toCharArray(), remember = true)
        assertEquals(listOf("completed"), awaitTasks().map { it.state })
        // The remembered password opens the second part of the same name without a prompt.
        enqueue(second)
        assertTrue(awaitTasks().all { it.state == "completed" })
        // The two parts are stored as two comics.
        assertEquals(2, comics().size)
    }

    @Test
    fun severalFilesIntoANest() {
        // Only the name is given; the nest's id comes from the model's default and is used as the
        // import target.
        val nest = Nest(name = "Series")
        runBlocking { graph.comics.dao.insertNest(nest) }
        enqueue(
            TestFiles.zip(File(dir, "Vol 1.zip"), listOf("1.png" to images[0])),
            File(dir, "Vol 2.azw3").apply { writeBytes(TestFiles.mobi("Vol 2", "", images)) },
            nest = nest.id,
        )
        assertTrue(awaitTasks().all { it.state == "completed" })
        assertEquals(listOf(nest.id, nest.id), comics().map { it.nestId })
        // The format recorded is AZW3, so it is not taken from the bytes alone.
        assertEquals(ComicFormat.AZW3.name, comics().single { it.title == "Vol 2" }.format)
    }

    @Test
    fun brokenArchiveFailsWithItsMessageAndRetryImportsTheMendedFile() {
        // 64 copies of one byte are no ZIP, so this import must fail.
        val file = File(dir, "broken.zip").apply { writeBytes(ByteArray(64) { 7 }) }
        enqueue(file)
        val failed = awaitTasks().single()
        // The failure message is stored on the task row.
        assertEquals("ZIP 压缩包损坏或编码不受支持", failed.error)
        // The bad file is overwritten in place with a valid ZIP, so the retry reads the mended
        // file from the same path.
        TestFiles.zip(file, listOf("1.png" to images[0]))
        runBlocking { graph.importer.retry(failed.id) }
        // Still a single task after the retry: the failed task is run again and no second task is
        // added.
        assertEquals("completed", awaitTasks().single().state)
    }

    @Test
    fun unsupportedFileIsRefusedWithTheSelectionMessage() {
        // An unsupported extension is refused when it is enqueued, by an IllegalArgumentException,
        // and never reaches WorkManager.
        val error = assertThrows(IllegalArgumentException::class.java) { enqueue(File(dir, "notes.txt").apply { writeText("x") }) }
        assertEquals(ComicFormat.selectionMessage, error.message)
    }

    @Test
    fun sixthLocalComicOpensThePaywall() = runBlocking {
        // Five comics are inserted straight into the DAO, with a blank cover and one page, so the
        // library already holds five comics before the import.
        repeat(5) { graph.comics.dao.insertComic(Comic(id = java.util.UUID.randomUUID().toString(), title = "c$it", format = "ZIP", coverPath = "", pageCount = 1)) }
        val sixth = TestFiles.zip(File(dir, "sixth.zip"), listOf("1.png" to images[0]))
        graph.access.run(AccessReason.LOCAL_IMPORT) { graph.importer.enqueue(listOf(Uri.fromFile(sixth)), null) }
        assertEquals(AccessReason.LOCAL_IMPORT, graph.access.wall.value?.reason)
        // Denied access must stop the enqueue before any task row is written.
        assertTrue(graph.comics.dao.observeTasks().first().isEmpty())
    }

    companion object {
        /** Robolectric keeps WorkManager's singleton across tests: drop it so this test's application builds its own. */
        fun resetWorkManager() {
            // Both static fields are set to null via reflection; the next WorkManager request then
            // builds a new instance.
            listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
                WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
