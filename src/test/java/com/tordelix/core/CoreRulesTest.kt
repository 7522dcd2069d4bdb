/*
 * Plain JUnit checks of the core import and reading rules: ordering chapter titles, search
 * matching, format detection, archive image indexing, splitting PDF pages, the resume decision for
 * downloads, MOBI header checks and EPUB page order. Each test builds its input in memory or in a
 * temp file and asserts on the result or the thrown exception. mobi() builds a minimal binary book
 * for the preflight test.
 */
package com.tordelix.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Expected order: the prologue first, then chapters by number, with the Chinese numeral 十二
     * (12) after 10 and part 上 before 下. The extra chapter comes next, and the unrecognized
     * "Cover" goes last.
     */
    @Test fun titlesSortPrologueChaptersInWordsPartsAndExtras() {
        val titles = listOf("番外 1", "第十二话", "第2话 下", "第2话 上", "序章", "第10话", "Cover")
        assertEquals(listOf("序章", "第2话 上", "第2话 下", "第10话", "第十二话", "番外 1", "Cover"), titles.sortedWith(ComicTitles))
    }

    @Test fun searchMatchesTraditionalAndPinyin() {
        // Traditional characters in the title must match a simplified query and a pinyin query,
        // but not an unrelated word.
        assertTrue(ComicSearch.matches("進擊的巨人", "进击"))
        assertTrue(ComicSearch.matches("進擊的巨人", "jinji"))
        assertFalse(ComicSearch.matches("進擊的巨人", "海贼"))
    }

    @Test fun formatsComeFromTheExtension() {
        // Extension matching ignores case and uses only the last dot. A missing or unknown
        // extension yields null.
        assertEquals(ComicFormat.AZW3, ComicFormat.fromFileName("Book.AZW3"))
        assertEquals(ComicFormat.RAR, ComicFormat.fromFileName("a.b.rar"))
        assertNull(ComicFormat.fromFileName("noextension"))
        assertNull(ComicFormat.fromFileName("notes.txt"))
    }

    @Test fun archiveIndexKeepsImagesInNaturalOrderAndRefusesEscapes() {
        val index = ArchiveImageIndex()
        // Of the six names, readme, the __MACOSX entry and the hidden dot file are dropped. The
        // rest are ordered 1, 2, 10 by number, not as text.
        listOf("vol/10.jpg", "vol/2.PNG", "vol/readme", "__MACOSX/1.jpg", "vol/.hidden.jpg", "vol/1.webp").forEach { index.add(it, 10, false) }
        assertEquals(listOf("vol/1.webp", "vol/2.PNG", "vol/10.jpg"), index.ordered())
        // Adding a name twice throws, as do a path that climbs above the root, an empty index and
        // an entry of 6 bytes against a 5-byte limit.
        assertThrows(ComicImportException::class.java) { index.add("vol/2.PNG", 1, false) }
        assertThrows(ComicImportException::class.java) { ArchiveImages.normalize("a/../../b.jpg") }
        assertThrows(ComicImportException::class.java) { ArchiveImageIndex().ordered() }
        assertThrows(ComicImportException::class.java) { ArchiveImageIndex(ImportLimits(maxExpandedBytes = 5)).add("x.jpg", 6, false) }
    }

    @Test fun pdfTilesSplitTallPagesAndScrollNeedsAMajority() {
        // A 1000 × 5000 page splits into four strips, the last 750 high. A 1000 × 1400 page stays
        // whole, and a zero width throws.
        val strips = PdfPageLayout.tiles(1000, 5000)
        assertEquals(4, strips.size)
        assertEquals(750.0, strips.last().height, 0.01)
        assertEquals(1, PdfPageLayout.tiles(1000, 1400).size)
        assertThrows(ComicImportException::class.java) { PdfPageLayout.tiles(0, 10) }
        // Pages three times taller than wide must be a strict majority: two of four fails, two of
        // three passes.
        assertFalse(PdfPageLayout.prefersScroll(listOf(100 to 300, 100 to 300, 100 to 100, 100 to 100)))
        assertTrue(PdfPageLayout.prefersScroll(listOf(100 to 300, 100 to 300, 100 to 100)))
    }

    @Test fun downloadProtocolAppendsRestartsCompletesAndRefusesChanges() {
        // The numeric arguments 100 and 500 match the range "bytes 100-499/500". A 206 with that
        // range and the same strong ETag appends, and a 200 restarts. A 416 retries without a
        // range unless both numbers are 500, which counts as complete.
        fun act(status: Int, range: String?, etag: String?) = DownloadProtocol.action(status, 100, 500, range, null, "\"a\"", etag, null, null)
        assertEquals(DownloadProtocol.Action.APPEND, act(206, "bytes 100-499/500", "\"a\""))
        assertEquals(DownloadProtocol.Action.RESTART, act(200, null, null))
        assertEquals(DownloadProtocol.Action.RETRY_WITHOUT_RANGE, act(416, "bytes */500", "\"a\""))
        assertEquals(DownloadProtocol.Action.COMPLETE, DownloadProtocol.action(416, 500, 500, "bytes */500", null, "\"a\"", "\"a\"", null, null))
        // A changed ETag or a range starting at 0 instead of 100 throws. A weak ETag gives no
        // strong value.
        assertThrows(IllegalArgumentException::class.java) { act(206, "bytes 100-499/500", "\"b\"") }
        assertThrows(IllegalArgumentException::class.java) { act(206, "bytes 0-499/500", "\"a\"") }
        assertNull(DownloadProtocol.strongEtag("W/\"a\""))
    }

    @Test fun mobiPreflightAcceptsABookAndRefusesOthers() {
        // The same file is checked three times: encryption 0 passes, encryption 2 fails and 200
        // zero bytes fail.
        val book = File.createTempFile("book", ".mobi")
        book.writeBytes(mobi(encryption = 0))
        MobiPreflight.check(book)
        book.writeBytes(mobi(encryption = 2))
        assertThrows(ComicImportException::class.java) { MobiPreflight.check(book) }
        book.writeBytes(ByteArray(200))
        assertThrows(ComicImportException::class.java) { MobiPreflight.check(book) }
    }

    @Test fun epubPagesFollowTheSpineThroughRelativePaths() {
        val file = File.createTempFile("book", ".epub")
        ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
            put("OEBPS/content.opf", """<package><metadata><dc:title>Tale</dc:title></metadata><manifest>
                <item id="c2" href="text/two.xhtml" media-type="application/xhtml+xml"/>
                <item id="c1" href="text/one.xhtml" media-type="application/xhtml+xml"/></manifest>
                <spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""")
            // The relative paths ../img resolve against OEBPS/text. The remote image yields no
            // page, and "+" stays literal in the entry name.
            put("OEBPS/text/one.xhtml", """<html><body><img src="../img/a+b.jpg"/><img src="http://remote/x.jpg"/></body></html>""")
            put("OEBPS/text/two.xhtml", """<html><body><img src="../img/2.jpg"/></body></html>""")
            put("OEBPS/img/a+b.jpg", "1"); put("OEBPS/img/2.jpg", "2")
        }
        val document = EpubArchive(file).use { it.inspect("fallback") }
        assertEquals("Tale", document.title)
        // Pages follow the spine (c1 then c2) rather than manifest order, and the title comes from
        // dc:title instead of the fallback.
        assertEquals(listOf("OEBPS/img/a+b.jpg", "OEBPS/img/2.jpg"), document.pages.map { it.entry })
    }

    private fun mobi(encryption: Int): ByteArray {
        // The record list starts at byte 78 with 8 bytes per record plus 2 trailing bytes: 78 + 2
        // × 8 + 2 = 96.
        val records = 2; val tableEnd = 78 + records * 8 + 2
        // ByteBuffer writes big-endian. The encryption value lands at byte 12 of this 232-byte
        // header, which also records its own length, 232.
        val header = ByteBuffer.allocate(232).apply {
            putShort(1); putShort(0); putInt(100); putShort(1); putShort(4096); putShort(encryption.toShort()); putShort(0)
            put("MOBI".toByteArray()); putInt(232)
        }.array()
        val buffer = ByteBuffer.allocate(tableEnd + header.size + 100)
        buffer.position(60); buffer.put("BOOKMOBI".toByteArray()); buffer.position(76); buffer.putShort(records.toShort())
        // Record 0 starts at 96 and record 1 at 96 + 232 = 328. The buffer is 428 bytes, with 100
        // spare after the header.
        buffer.putInt(tableEnd); buffer.putInt(0); buffer.putInt(tableEnd + header.size); buffer.putInt(1)
        buffer.position(tableEnd); buffer.put(header)
        return buffer.array()
    }
}
