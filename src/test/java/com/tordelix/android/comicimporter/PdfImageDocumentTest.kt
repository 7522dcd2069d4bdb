/*
 * Runs PdfImageDocument.extract on PDFs built by TestFiles. Pages that are a single full-page
 * image come out as images with spans. A page with text goes to the platform PdfRenderer, which
 * Robolectric cannot run.
 */
package com.tordelix.android.comicimporter

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfImageDocumentTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val dir = File(context.cacheDir, "pdf").apply { mkdirs() }

    @Test
    fun imagePagesComeOutWithTheirSpans() = runBlocking {
        // Two pages of 40×60 and 30×50, each one full-page image.
        val input = TestFiles.pdf(File(dir, "a.pdf"), listOf(40 to 60, 30 to 50))
        val document = PdfImageDocument.extract(input, File(dir, "out").apply { mkdirs() })
        assertEquals(2, document.images.size)
        // Each span names its page index and covers it from 0.0 to 1.0.
        assertEquals(listOf(PdfImageDocument.Span(0, 0.0, 1.0), PdfImageDocument.Span(1, 0.0, 1.0)), document.spans)
    }

    /** A page with TJ text is no image page: it goes to PdfRenderer, which Robolectric cannot run. */
    @Test
    fun tjTextPageGoesToThePlatformRenderer() {
        val input = TestFiles.pdf(File(dir, "t.pdf"), listOf(40 to 60), withText = true)
        val error = assertThrows(Throwable::class.java) { runBlocking { PdfImageDocument.extract(input, File(dir, "t").apply { mkdirs() }) } }
        // The failure must come from inside PdfRenderer, which shows the text page was routed
        // there.
        assertTrue(error.stackTrace.any { it.className == "android.graphics.pdf.PdfRenderer" })
    }
}
