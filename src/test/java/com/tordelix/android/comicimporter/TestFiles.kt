/*
 * Builds comic files in memory or on disk without outside tools: PNG, RAR, MOBI, PDF, ZIP and
 * EPUB. png supplies the page images the other builders and the tests embed, and epub writes its
 * container through zip. The RAR and MOBI builders lay out every header field by hand, so each
 * length they write must match the bytes that actually follow.
 */
package com.tordelix.android.comicimporter

import android.graphics.Bitmap
import android.graphics.Color
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

/** Small comic files written byte by byte, so the tests need no archiver. */
object TestFiles {
    /**
     * One CRC32 over all parts in order, the same as over their concatenation.
     */
    private fun crc(vararg parts: ByteArray) = CRC32().apply { parts.forEach(::update) }.value

    /** A solid-colour RGB PNG of the given size. */
    fun png(width: Int, height: Int): ByteArray {
        // A chunk is a 4-byte length, the 4-byte type, the data and a CRC over type plus data: 12
        // bytes more than the data, big-endian as ByteBuffer writes by default.
        fun chunk(type: String, data: ByteArray) = ByteBuffer.allocate(12 + data.size).putInt(data.size)
            .put(type.toByteArray()).put(data).putInt(crc(type.toByteArray(), data).toInt()).array()
        // Each row is a 0 byte followed by 3 bytes per pixel; png(30, 40) gives 40 × (1 + 90) =
        // 3640 raw bytes.
        val raw = ByteArrayOutputStream().apply { repeat(height) { write(0); repeat(width) { write(byteArrayOf(-1, 0, 0)) } } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        // The output buffer is the raw size plus 64, and copyOf keeps only the count deflate
        // reports writing.
        val packed = ByteArray(raw.size() + 64).let { it.copyOf(deflater.deflate(it)) }
        val header = ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array()
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", packed) + chunk("IEND", ByteArray(0))
    }

    /** A RAR 4 archive of stored entries; flag 0x04 marks an entry encrypted, mainFlags 0x01 a volume. */
    fun rar(entries: List<Pair<String, ByteArray>>, entryFlags: Int = 0, mainFlags: Int = 0): ByteArray {
        // A block is a 2-byte CRC, then type, flags and a size of 7 + body (the 7 counting CRC,
        // type, flags and size), then the body, and any data after it.
        fun block(type: Int, flags: Int, body: ByteArray, data: ByteArray = ByteArray(0)): ByteArray {
            val head = ByteBuffer.allocate(5 + body.size).order(ByteOrder.LITTLE_ENDIAN)
                .put(type.toByte()).putShort(flags.toShort()).putShort((7 + body.size).toShort()).put(body).array()
            // Only the low 16 bits of the CRC of the head are kept.
            return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(crc(head).toShort()).array() + head + data
        }
        var out = "Rar!\u001a\u0007\u0000".toByteArray() + block(0x73, mainFlags, ByteArray(6))
        entries.forEach { (name, data) ->
            val body = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).putInt(data.size)
                .put(0).putInt(crc(data).toInt()).putInt(0x21).put(29).put(0x30).putShort(name.length.toShort()).putInt(0x20)
                .put(name.toByteArray()).array()
            // entryFlags is OR-ed onto the fixed 0x8000 of every entry block.
            out += block(0x74, 0x8000 or entryFlags, body, data)
        }
        return out + block(0x7b, 0x4000, ByteArray(0))
    }

    /** A MOBI 6 book: one uncompressed text record that shows each image, the image records, EOF. */
    fun mobi(title: String, author: String, images: List<ByteArray>): ByteArray {
        // Each image is referenced by a five-digit recindex from 1, so the first is 00001.
        val text = ("<html><body>" + images.indices.joinToString("") { "<img recindex=\"%05d\"/>".format(it + 1) } + "</body></html>").toByteArray()
        val name = title.toByteArray()
        // The EXTH length is rounded up to a multiple of 4 by adding 3 and clearing the low two
        // bits: author "Author" gives 29 rounded to 28, of which 26 are written and 2 stay zero;
        // an empty author gives 20.
        val exth = ByteBuffer.allocate(20 + author.length + 3 and 3.inv()).put("EXTH".toByteArray()).putInt(20 + author.length)
            .putInt(1).putInt(100).putInt(8 + author.length).put(author.toByteArray()).array()
        // Every byte starts as -1, so any field not written below keeps that value.
        val mobi = ByteBuffer.allocate(232).apply { while (hasRemaining()) put(-1) }
        // Offsets are counted from the start of record 0, whose 16-byte header comes before this
        // buffer, hence the subtraction.
        fun at(offset: Int) = mobi.position(offset - 16)
        at(16); mobi.put("MOBI".toByteArray()).putInt(232).putInt(2).putInt(65001).putInt(1).putInt(6)
        // 248 + exth.size is where the title starts in record 0: 16 header bytes, 232 buffer
        // bytes, then the EXTH, then the name.
        at(80); mobi.putInt(2).putInt(248 + exth.size).putInt(name.size).putInt(9).putInt(0).putInt(0).putInt(6).putInt(2)
            .putInt(0).putInt(0).putInt(0).putInt(0).putInt(0x40).put(ByteArray(32))
        at(172); mobi.putLong(0).putInt(0); at(192); mobi.putShort(1).putShort((1 + images.size).toShort()).putInt(1)
        at(216); mobi.putLong(0); at(232); mobi.putInt(0); at(240); mobi.putInt(0)
        // Record 0's first 16 bytes include the text record's length.
        val first = ByteBuffer.allocate(16).putShort(1).putShort(0).putInt(text.size).putShort(1).putShort(4096).array() +
            mobi.array() + exth + name + ByteArray(2)
        // Records are record 0, the text, one per image, then a last 4-byte record.
        val records = listOf(first, text) + images + listOf(byteArrayOf(-23, -114, 13, 10))
        // The table is 78 bytes of header, 8 per record and 2 more; with two images there are 5
        // records, so the table is 120 bytes long.
        val table = ByteBuffer.allocate(78 + records.size * 8 + 2)
        // "comic" is the database name; after position 60 the table holds "BOOKMOBI", two ints and
        // the record count, which ends at byte 78.
        table.put("comic".toByteArray()).position(60); table.put("BOOKMOBI".toByteArray()).putInt(records.size * 2).putInt(0).putShort(records.size.toShort())
        var offset = table.capacity()
        // Each entry is the record's byte offset in the file and an id of index × 2; offsets start
        // right after the table and grow by each record's size.
        records.forEachIndexed { index, record -> table.putInt(offset).putInt(index * 2); offset += record.size }
        return records.fold(table.array()) { all, record -> all + record }
    }

    /** A PDF of full-page images, one page per size; withText adds TJ text (no font) to the last page. */
    fun pdf(file: File, sizes: List<Pair<Int, Int>>, withText: Boolean = false): File = file.also {
        // Each page is width × height points, so its size matches the image's pixel size.
        PDDocument().use { document ->
            sizes.forEachIndexed { index, (width, height) ->
                val page = PDPage(PDRectangle(width.toFloat(), height.toFloat())).also(document::addPage)
                page.resources = PDResources()
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                val image = page.resources.add(LosslessFactory.createFromImage(document, bitmap)).name
                val text = if (withText && index == sizes.lastIndex) "BT [(Chapter) 10 (one)] TJ ET\n" else ""
                // The cm operator scales the unit image up to the full page, and q/Q keep that
                // change to this image; the TJ text sets no font.
                page.setContents(PDStream(document, "q $width 0 0 $height 0 0 cm /$image Do Q\n$text".byteInputStream()))
            }
            document.save(file)
        }
    }

    /** A ZIP of the given entries; with a password, every entry is ZipCrypto-encrypted. */
    fun zip(file: File, entries: List<Pair<String, ByteArray>>, password: String? = null): File = file.also {
        if (password == null) {
            // Without a password, java.util.zip writes each entry; this replaces any file already
            // at the path.
            ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
        } else ZipFile(file, password.toCharArray()).use { zip ->
            entries.forEach { (name, data) ->
                zip.addStream(data.inputStream(), ZipParameters().apply { fileNameInZip = name; isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD })
            }
        }
    }

    /** An EPUB whose spine has one XHTML page per image. */
    fun epub(file: File, title: String, images: List<ByteArray>): File {
        // One XHTML page per image, each naming its image i<n>.png, so the spine order is the page
        // order.
        val pages = images.indices.map { "p$it.xhtml" to "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><img src=\"i$it.png\"/></body></html>".toByteArray() }
        // Each manifest item is listed with its page and its image side by side, and the spine
        // refers only to the pages.
        val opf = "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>$title</dc:title></metadata><manifest>" +
            images.indices.joinToString("") { "<item id=\"p$it\" href=\"p$it.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"i$it\" href=\"i$it.png\" media-type=\"image/png\"/>" } +
            "</manifest><spine>" + images.indices.joinToString("") { "<itemref idref=\"p$it\"/>" } + "</spine></package>"
        val container = "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"
        // mimetype is the first entry, and the container file points at OEBPS/content.opf, where
        // the pages and images are stored.
        return zip(file, listOf("mimetype" to "application/epub+zip".toByteArray(), "META-INF/container.xml" to container.toByteArray(), "OEBPS/content.opf" to opf.toByteArray()) +
            pages.map { "OEBPS/${it.first}" to it.second } + images.mapIndexed { index, image -> "OEBPS/i$index.png" to image })
    }
}
