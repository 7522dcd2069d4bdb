/*
 * Exports library comics through ComicExportManager and checks each result with an independent
 * reader: the core EpubArchive for EPUB, ZipFile for ZIP and PDFBox for PDF. Each test first
 * stores comics the way an import leaves them, with page files under the comic's directory and
 * rows written through the DAO. Further tests hand the chooser's save intent to ExportSaveActivity
 * and compare the saved bytes, and run the export access check without payment to see the paywall
 * open.
 */
package com.tordelix.android.comicexporter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.comicimporter.TestFiles.png
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.purchase.AccessReason
import com.tordelix.core.EpubArchive
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.junit.Rule
import com.tordelix.android.NativeWarmUp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TordeLixApplication::class)
class ComicExportTest {
    /**
     * Order -100 places this rule outside any rule with a higher order, so it wraps the whole
     * test.
     */
    @get:Rule(order = -100) val warmUp = NativeWarmUp()
    private val app = ApplicationProvider.getApplicationContext<TordeLixApplication>()
    private val graph get() = app.graph
    /**
     * Lazy, so the manager is only built once a test first uses it, from the graph the application
     * has by then.
     */
    private val exporter by lazy { ComicExportManager(graph) }

    /** A library comic of two PNG pages, stored as an import leaves it. */
    private fun comic(title: String): Comic = runBlocking {
        // A random id keeps comics from different calls and tests from sharing a directory or a
        // row.
        val id = UUID.randomUUID().toString()
        val folder = graph.files.comicDirectory(id).apply { mkdirs() }
        // The two pages are 30×40 and 20×60 pixels; index 0 and 1 also name their files 0.png and
        // 1.png.
        val pages = listOf(30 to 40, 20 to 60).mapIndexed { index, (width, height) ->
            File(folder, "$index.png").writeBytes(png(width, height))
            // Page paths are relative to the files root, as "<id>/<index>.png", which is the form
            // graph.files.resolve takes.
            Page(comicId = id, index = index.toLong(), path = "$id/$index.png", width = width, height = height)
        }
        Comic(id = id, title = title, format = "ZIP", coverPath = pages[0].path, pageCount = 2).also {
            graph.comics.dao.insertComic(it); graph.comics.dao.insertPages(pages)
        }
    }

    private fun names(file: File) = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }

    @Test
    fun exportsOneComicAsEpubZipAndPdf() = runBlocking {
        val comic = comic("One")
        // The trailing lambda is the progress callback, left empty since no test here reads
        // progress.
        val epub = exporter.export("One", listOf(comic), ExportOptions(ComicExportFormat.EPUB)) {}
        // The importer's own EPUB reader finds both pages again.
        assertEquals(2, EpubArchive(epub).use { it.inspect("").pages.size })
        val zip = exporter.export("One", listOf(comic), ExportOptions(ComicExportFormat.ZIP)) {}
        // Entry names are a four-digit comic number and title as a folder, then five-digit page
        // numbers from 1, so page index 0 becomes 00001.png.
        assertEquals(listOf("0001-One/00001.png", "0001-One/00002.png"), names(zip))
        // PDFBox on Android needs its resources loaded from a Context before a PDF is written or
        // read.
        PDFBoxResourceLoader.init(app)
        val pdf = exporter.export("One", listOf(comic), ExportOptions(ComicExportFormat.PDF)) {}
        assertEquals(2, PDDocument.load(pdf).use { it.numberOfPages })
    }

    @Test
    fun exportsANestMergedAndSeparate() = runBlocking {
        val comics = listOf(comic("A"), comic("B"))
        // Merged, the two comics become one PDF of 2 + 2 = 4 pages.
        val merged = exporter.export("Nest", comics, ExportOptions(ComicExportFormat.PDF, separate = false)) {}
        assertEquals(4, PDDocument.load(merged).use { it.numberOfPages })
        val separate = exporter.export("Nest", comics, ExportOptions(ComicExportFormat.EPUB, separate = true)) {}
        // Separate output is a ZIP holding one EPUB per comic, numbered in list order.
        assertEquals(listOf("0001-A.epub", "0002-B.epub"), names(separate))
    }

    @Test
    fun chooserSavesTheExportWhereTheUserPicks() {
        val file = runBlocking { exporter.export("One", listOf(comic("One")), ExportOptions(ComicExportFormat.ZIP)) {} }
        val chooser = exporter.chooser(file, "保存到文件")
        // The shared stream is a content URI under the ".feedback" authority, whose path ends with
        // the export's own parent folder name and the file name.
        assertEquals("content://${app.packageName}.feedback/comic_exports/${file.parentFile!!.name}/One.zip",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // The chooser carries one extra initial intent, which opens ExportSaveActivity for saving
        // to a user-picked location.
        val save = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val activity = Robolectric.buildActivity(ExportSaveActivity::class.java, save).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val target = File(app.cacheDir, "saved.zip")
        // A file URI stands as the picked document so the saved bytes can be read back directly.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // Polls up to 100 times with 50 ms sleeps, idling the main looper each time, until the
        // activity finishes its copy.
        repeat(100) { if (!activity.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        assertArrayEquals(file.readBytes(), target.readBytes())
    }

    @Test
    fun unpaidExportOpensThePaywall() = runBlocking {
        // error is reached only if requireExportAccess returns normally; the assertion below is
        // reached only if run does not let the denial escape.
        graph.access.run(AccessReason.EXPORT) { graph.purchase.requireExportAccess(); error("export ran unpaid") }
        assertEquals(AccessReason.EXPORT, graph.access.wall.value?.reason)
    }
}
