/*
 * Turns a PDF into an ordered list of image files, each paired with the vertical slice of its
 * source page that it covers. extract first tries to copy embedded images straight out of each
 * page with PDFBox. ImageScanner rejects any page that draws something other than upright,
 * positively scaled images. Rejected pages are saved decrypted to a temporary file and rasterised
 * by render through the platform PdfRenderer. Very tall or very wide extracted images are then cut
 * into tiles, and everything is sorted by page. Every output file carries the pdf- prefix, and
 * failure cleanup relies on that prefix.
 */
package com.tordelix.android.comicimporter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.tordelix.core.ComicImportException
import com.tordelix.core.ImportLimits
import com.tordelix.core.PasswordRequiredException
import com.tordelix.core.PdfPageLayout
import com.tom_roush.pdfbox.contentstream.PDFGraphicsStreamEngine
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject

import java.io.File
import java.io.FileInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlin.io.use
import kotlin.math.ceil
import kotlin.text.Charsets

/**
 * Holds no state between calls; all working lists are locals, but file names are fixed per page
 * and index, so two calls must not share one output directory.
 */
object PdfImageDocument {
    /**
     * images and spans are parallel lists in reading order: spans[i] describes images[i].
     */
    data class Document(
        val images: List<File>,
        val prefersScroll: Boolean,
        val spans: List<Span>,
    )

    /**
     * start and end are fractions of the page height measured from the top; the middle of three
     * equal slices spans 1/3 to 2/3.
     */
    data class Span(
        val page: Int,
        val start: Double,
        val end: Double,
    )

    /**
     * check is called between steps so the caller can abort by throwing from it; progress gets 5
     * to 45 while scanning, 45 to 90 while pages fall back to render, then 90.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend fun extract(
        input: File,
        output: File,
        limits: ImportLimits = ImportLimits(),
        password: CharArray? = null,
        check: () -> Unit = {},
        progress: suspend (Int) -> Unit = {},
    ): Document {
        check()
        // Rejects oversized input before PDFBox reads any of it.
        if (input.length() > limits.maxInputBytes) {
            throw ComicImportException("PDF 文件超过 2 GB 上限")
        }
        val document =
            try {
                // A missing password is passed as an empty string; PDFBox keeps up to 32 MiB in
                // memory and spills the rest to scratch files inside output, bounded by
                // maxExpandedBytes.
                PDDocument.load(
                    input,
                    String(password ?: charArrayOf()),
                    MemoryUsageSetting.setupMixed(32L * 1024 * 1024, limits.maxExpandedBytes).setTempDir(output),
                )
            } catch (_: InvalidPasswordException) {
                throw PasswordRequiredException()
            } catch (_: IOException) {
                throw ComicImportException("PDF 无法打开，文件可能损坏或不受支持")
            }
        // Only written when some page falls back; the finally block deletes it on every exit path.
        val decryptedInput = File(output, "pdf-unlocked.tmp")
        val collected = mutableListOf<File>()
        // imagePages[i] is the zero-based page index of collected[i]; both lists grow together and
        // must stay the same length.
        val imagePages = mutableListOf<Int>()
        // Insertion-ordered, so fallback pages stay in ascending page order.
        val fallback = linkedSetOf<Int>()
        // One crop-box size per page in PDF units, later used for the scroll preference.
        val sourceSizes = mutableListOf<Pair<Int, Int>>()
        try {
            document.use { pdf ->
                val pages = pdf.numberOfPages
                if (pages !in 1..limits.maxImages) {
                    throw ComicImportException("PDF 页面为空或超过 2500 页上限")
                }
                var totalImageBytes = 0L
                for (pageIndex in 0 until pages) {
                    check()
                    val page = pdf.getPage(pageIndex)
                    val box = page.cropBox
                    sourceSizes += box.width.toInt() to box.height.toInt()
                    // Files for the current page only; they are committed to collected only if the
                    // whole page is accepted.
                    val images = mutableListOf<File>()
                    // The callback runs for every image the page draws; an IOException thrown from
                    // it aborts processPage and sends the page to the system renderer.
                    val scanner =
                        ImageScanner(page, check) { image ->
                            val space = (image as? PDImageXObject)?.cosObject?.getDictionaryObject(COSName.COLORSPACE)
                            // Only 8-bit DeviceRGB or DeviceGray XObjects are extracted; inline
                            // images are not PDImageXObject, so their space is null and they
                            // always fall back.
                            if (
                                image.bitsPerComponent != 8 ||
                                space != COSName.DEVICERGB &&
                                space != COSName.DEVICEGRAY
                            ) {
                                throw IOException("Use system renderer for packed or complex image colors")
                            }
                            if (image.suffix == "jpx") {
                                throw IOException("Use system renderer for JPX")
                            }
                            // The product is taken in Long so huge dimensions cannot overflow Int
                            // before being compared with the 64,000,000 pixel cap.
                            if (
                                image.width <= 0 ||
                                image.height <= 0 ||
                                image.width.toLong() * image.height > 64_000_000
                            ) {
                                throw IOException("Image dimensions")
                            }
                            // Counts committed images plus those already saved for this page, so
                            // the cap holds across pages.
                            if (collected.size + images.size >= limits.maxImages) {
                                throw ComicImportException("PDF 图片超过 2500 页上限")
                            }
                            // Names encode page and position on the page. A jpg name requires a
                            // JPEG stream that is copied as is below: no Decode array, no page
                            // rotation, a plain colour space and no masks; the rest is re-encoded
                            // as PNG.
                            val file =
                                File(
                                    output,
                                    "pdf-original-$pageIndex-${images.size}." +
                                        if (
                                            image.suffix == "jpg" &&
                                            image.decode == null &&
                                            page.rotation % 360 == 0 &&
                                            setOf("DeviceRGB", "DeviceGray").contains(image.colorSpace.name) &&
                                            image is PDImageXObject && image.softMask == null && image.mask == null
                                        ) {
                                            "jpg"
                                        } else {
                                            "png"
                                        },
                                )
                            // Only a jpg name is copied byte for byte; otherwise the else branch
                            // decodes and re-encodes as PNG.
                            if (file.extension == "jpg") {
                                // Copy the JPEG stream as is instead of re-encoding it.
                                image.createInputStream(listOf("DCTDecode")).use { source ->
                                    file.outputStream().use { destination ->
                                        val buffer = ByteArray(65_536)
                                        var saved = 0L
                                        while (true) {
                                            check()
                                            val read = source.read(buffer)
                                            if (read < 0) break
                                            // The running total is checked before each write, so
                                            // an oversized stream stops without writing the chunk
                                            // that crosses maxEntryBytes.
                                            saved += read
                                            if (saved > limits.maxEntryBytes) {
                                                throw ComicImportException("PDF 图片超过安全上限")
                                            }
                                            destination.write(buffer, 0, read)
                                        }
                                    }
                                }
                            } else {
                                val bitmap = image.image
                                try {
                                    // A decoder result that disagrees with the declared size would
                                    // break the dimension check further down.
                                    if (bitmap.width != image.width || bitmap.height != image.height) {
                                        throw IOException("Decoded PDF image dimensions differ from its source")
                                    }
                                    val oriented =
                                        if (page.rotation % 360 != 0) {
                                            // Applies the page's Rotate value so the saved image
                                            // appears the way the page is displayed.
                                            val rotation = Matrix().apply { postRotate(page.rotation.toFloat()) }
                                            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotation, true)
                                        } else {
                                            bitmap
                                        }
                                    try {
                                        file.outputStream().use { oriented.compress(Bitmap.CompressFormat.PNG, 100, it) }
                                    } finally {
                                        // createBitmap may hand back its source, so the identity
                                        // check keeps the same bitmap from being recycled twice.
                                        if (oriented !== bitmap) oriented.recycle()
                                    }
                                } finally {
                                    bitmap.recycle()
                                }
                            }
                            val bounds =
                                BitmapFactory.Options().apply {
                                    inJustDecodeBounds = true
                                }
                            // Reads only the saved file's header, so the check costs no full
                            // decode.
                            BitmapFactory.decodeFile(file.path, bounds)
                            // Quarter-turn rotations swap the axes: an 800x1200 image on a page
                            // rotated 90 must be saved as 1200x800.
                            val expectedWidth = if (page.rotation % 180 == 0) image.width else image.height
                            val expectedHeight = if (page.rotation % 180 == 0) image.height else image.width
                            if (bounds.outWidth != expectedWidth || bounds.outHeight != expectedHeight) {
                                throw IOException("Saved PDF image dimensions differ from its source")
                            }
                            // Catches re-encoded PNGs that exceed the per-entry cap, since only
                            // the raw copy path counts bytes while writing.
                            if (file.length() > limits.maxEntryBytes) {
                                throw ComicImportException("PDF 图片超过安全上限")
                            }
                            images += file
                        }
                    try {
                        scanner.processPage(page)
                    } catch (_: IOException) {
                        scanner.unsupported = true
                    }
                    val media = page.mediaBox
                    // A crop box that differs from the media box means the page shows only part of
                    // its area, which copied images would not reproduce.
                    val ownsWholePage =
                        !scanner.unsupported &&
                            box.lowerLeftX == media.lowerLeftX &&
                            box.lowerLeftY == media.lowerLeftY &&
                            box.width == media.width &&
                            box.height == media.height
                    // Pages that are not plain full-page images are left to the system renderer.
                    if (images.isEmpty() || !ownsWholePage) {
                        // Removes any files already written for this page, matched by the page
                        // prefix.
                        output.listFiles()
                            ?.filter { it.name.startsWith("pdf-original-$pageIndex-") }
                            ?.forEach(File::delete)
                        fallback += pageIndex
                    } else {
                        // The byte total spans all accepted pages, not just this one.
                        images.forEach {
                            totalImageBytes += it.length()
                            if (totalImageBytes > limits.maxExpandedBytes) {
                                throw ComicImportException("PDF 图片超过存储上限")
                            }
                            collected += it
                            imagePages += pageIndex
                        }
                    }
                    // Maps scanning onto 5 to 45; with 10 pages, page index 4 reports 5 + 5 * 40 /
                    // 10 = 25.
                    progress(5 + ((pageIndex + 1) * 40 / pages))
                }
                if (fallback.isNotEmpty()) {
                    // Saves the whole document without encryption so PdfRenderer can open it;
                    // render then draws only the selected pages. This happens inside use, before
                    // the document is closed.
                    document.setAllSecurityToBeRemoved(true)
                    document.save(decryptedInput)
                }
            }
            if (fallback.isNotEmpty()) {
                // render's own spans are dropped apart from their page numbers; spans for every
                // image are recomputed below from file heights.
                // render reports 5 to 90; scanning already reached 45, so its values map onto 45 to 90.
                val rendered = render(decryptedInput, output, limits, fallback, check) { value -> reportRenderProgress(value, progress) }
                collected += rendered.images
                imagePages += rendered.spans.map { it.page }
            }
            val segmentedImages = mutableListOf<File>()
            val segmentedPages = mutableListOf<Int>()
            collected.forEachIndexed { index, file ->
                check()
                val measurement =
                    BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                BitmapFactory.decodeFile(file.path, measurement)
                // Height over width; for example, 800x4000 gives 5 and is tiled, while 1000x2000
                // gives 2 and is kept whole.
                val ratio = measurement.outHeight.toDouble() / measurement.outWidth
                // Files that render already produced (pdf-image-) pass through unchanged; only
                // extracted originals with an extreme ratio are sliced.
                if (!file.name.startsWith("pdf-original-") || (!(ratio > 3.7) && !(ratio < 0.33))) {
                    segmentedImages += file
                    segmentedPages += imagePages[index]
                    return@forEachIndexed
                }
                // The tile budget shrinks as earlier files are kept or sliced, so slicing cannot
                // push the total past maxImages.
                val segments =
                    PdfPageLayout.tiles(
                        measurement.outWidth,
                        measurement.outHeight,
                        limits.maxImages - segmentedImages.size,
                    )
                val decoder = BitmapRegionDecoder.newInstance(file.path, false)
                try {
                    segments.forEachIndexed { segmentIndex, segment ->
                        check()
                        // Floor the start and ceil the end of each fractional tile, clamped to the
                        // image, so neighbouring tiles leave no gap.
                        val left = segment.left.toInt()
                        val top = segment.top.toInt()
                        val right = ceil(segment.left + segment.width).toInt().coerceAtMost(measurement.outWidth)
                        val bottom = ceil(segment.top + segment.height).toInt().coerceAtMost(measurement.outHeight)
                        val region = Rect(left, top, right, bottom)
                        val decodeOptions =
                            BitmapFactory.Options().apply {
                                inSampleSize = 1
                                // Halves resolution until the region fits in 10,000,000 pixels; a
                                // 4000x6000 region gives 24M at 1 and 6M at 2, so 2 is used.
                                while (
                                    region.width().toLong() / inSampleSize * (region.height() / inSampleSize) >
                                    PdfPageLayout.maxPixels
                                ) {
                                    inSampleSize *= 2
                                }
                            }
                        val bitmap = decoder.decodeRegion(region, decodeOptions)
                        // Named after the source file's position in collected and the tile index,
                        // so names stay unique.
                        val destination = File(output, "pdf-slice-$index-$segmentIndex.png")
                        try {
                            destination.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        } finally {
                            bitmap.recycle()
                        }
                        segmentedImages += destination
                        segmentedPages += imagePages[index]
                    }
                } finally {
                    decoder.recycle()
                }
                // The unsliced original is no longer needed once its slices are saved.
                file.delete()
            }
            collected.clear()
            collected += segmentedImages
            imagePages.clear()
            imagePages += segmentedPages
            // Repeated after slicing because re-encoded slices can change both the count and the
            // total size.
            if (collected.size > limits.maxImages) throw ComicImportException("PDF 图片超过安全上限")
            if (collected.sumOf(File::length) > limits.maxExpandedBytes) {
                throw ComicImportException("PDF 图片超过安全上限")
            }
            // sortedBy is stable: fallback pages appended at the end move into page order, while
            // images within one page keep their drawing or tile order.
            val order = collected.indices.sortedBy { imagePages[it] }
            val imageHeights =
                collected.map { image ->
                    val measurement =
                        BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                    BitmapFactory.decodeFile(image.path, measurement)
                    // Clamping to 1 keeps a failed header read from producing zero heights and
                    // dividing by zero.
                    measurement.outHeight.coerceAtLeast(1).toDouble()
                }
            val pageHeights = order.groupBy { imagePages[it] }.mapValues { (_, indices) -> indices.sumOf { imageHeights[it] } }
            val offsets = mutableMapOf<Int, Double>()
            // Stacks each page's images top to bottom; images 300 and 100 tall on one page give
            // spans 0 to 0.75 and 0.75 to 1.
            val spans =
                order.map { index ->
                    val page = imagePages[index]
                    val top = offsets[page] ?: 0.0
                    offsets[page] = top + imageHeights[index]
                    val height = pageHeights.getValue(page)
                    Span(page, top / height, (top + imageHeights[index]) / height)
                }
            progress(90)
            return Document(order.map { collected[it] }, PdfPageLayout.prefersScroll(sourceSizes), spans)
        } catch (error: Throwable) {
            // Deletes every pdf- file, including extracted originals, slices and rendered pages,
            // then rethrows the original error.
            output.listFiles()?.filter { it.name.startsWith("pdf-") }?.forEach(File::delete)
            throw error
        } finally {
            decryptedInput.delete()
        }
    }

    /**
     * Rasterises only the selected pages into JPEG tiles; the input must be unencrypted, because
     * PdfRenderer is opened without a password.
     */
    private suspend fun render(
        input: File,
        output: File,
        limits: ImportLimits,
        selected: Set<Int>,
        check: () -> Unit,
        report: suspend (Int) -> Unit,
    ): Document {
        check()
        if (input.length() > limits.maxInputBytes) {
            throw ComicImportException("PDF 文件超过 2 GB 上限")
        }
        FileInputStream(input).use { stream ->
            val header = ByteArray(5)
            // A short file reads fewer than five bytes, leaves zeros in the header and fails the
            // comparison.
            stream.read(header)
            if (!header.contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
                throw ComicImportException("PDF 文件头无效，文件可能损坏")
            }
        }
        val descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer =
            try {
                PdfRenderer(descriptor)
            } catch (error: Exception) {
                // The renderer never took ownership of the descriptor, so it is closed here.
                descriptor.close()
                if (error is SecurityException) {
                    throw ComicImportException("此 PDF 需要密码或使用不受支持的加密，暂不支持导入")
                }
                throw ComicImportException("PDF 无法打开，文件可能损坏或不受支持")
            }
        val collected = mutableListOf<File>()
        val spans = mutableListOf<Span>()
        val sizes = mutableListOf<Pair<Int, Int>>()
        var totalImageBytes = 0L
        return try {
            renderer.use { pdf ->
                val total = pdf.pageCount
                // The page limits apply to the whole document, even when only a few pages are
                // selected.
                if (total <= 0) throw ComicImportException("PDF 没有可阅读的页面")
                if (total > limits.maxImages) throw ComicImportException("PDF 页面超过 2500 页上限")
                for (index in 0 until total) {
                    check()
                    // check still runs for skipped pages, so cancellation is seen promptly.
                    if (index !in selected) continue
                    pdf.openPage(index).use { page ->
                        sizes += page.width to page.height
                        // Tiles the page by its size in points, with the remaining image budget.
                        PdfPageLayout.tiles(page.width, page.height, limits.maxImages - collected.size)
                            .forEach { segment ->
                                check()
                                val bitmap = Bitmap.createBitmap(segment.pixelWidth, segment.pixelHeight, Bitmap.Config.ARGB_8888)
                                try {
                                    // PdfRenderer draws onto the existing pixels and JPEG has no
                                    // alpha, so unpainted areas must start out white.
                                    bitmap.eraseColor(Color.WHITE)
                                    // Scales points to pixels, then shifts the tile's top-left
                                    // corner to the origin; at scale 2 a tile starting at top 500
                                    // is shifted up 1000 pixels.
                                    val matrix =
                                        Matrix().apply {
                                            setScale(segment.scale.toFloat(), segment.scale.toFloat())
                                            postTranslate((-segment.left * segment.scale).toFloat(), (-segment.top * segment.scale).toFloat())
                                        }
                                    page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    check()
                                    // The running count keeps names unique across tiles and pages.
                                    val image = File(output, "pdf-image-$index-${collected.size}.jpg")
                                    image.outputStream().use { stream ->
                                        val safeStream =
                                            BoundedOutput(
                                                stream,
                                                minOf(limits.maxEntryBytes, limits.maxExpandedBytes - totalImageBytes),
                                                check,
                                            )
                                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, safeStream)) {
                                            throw ComicImportException("PDF 页面保存失败")
                                        }
                                        // Adds the bytes actually written, as counted by the
                                        // wrapper.
                                        totalImageBytes += safeStream.count
                                    }
                                    collected += image
                                    spans +=
                                        Span(
                                            index,
                                            segment.top / page.height.toDouble(),
                                            (segment.top + segment.height) / page.height.toDouble(),
                                        )
                                } finally {
                                    bitmap.recycle()
                                }
                            }
                    }
                    // Maps rendering onto 5 to 90 by index over the whole document, including
                    // unselected pages.
                    report(5 + ((index + 1) * 85 / total))
                }
                Document(collected, PdfPageLayout.prefersScroll(sizes), spans)
            }
        } catch (error: Throwable) {
            output.listFiles()?.filter { it.name.startsWith("pdf-image-") }?.forEach(File::delete)
            throw error
        }
    }

    /**
     * Counts bytes and refuses any write that would exceed limit, before the bytes reach the
     * wrapped stream, and calls check on every write.
     */
    private class BoundedOutput(
        output: OutputStream,
        private val limit: Long,
        private val check: () -> Unit,
    ) : FilterOutputStream(output) {
        var count = 0L
            private set

        private fun reserve(size: Int) {
            check()
            // Written as size > limit - count rather than count + size > limit so the sum cannot
            // overflow.
            if (size > limit - count) {
                throw ComicImportException("PDF 渲染图片超过存储上限")
            }
            count += size
        }

        override fun write(value: Int) {
            reserve(1)
            out.write(value)
        }

        override fun write(
            buffer: ByteArray,
            offset: Int,
            length: Int,
        ) {
            // Overridden so bulk writes pass straight through; FilterOutputStream would otherwise
            // split them into single-byte writes.
            reserve(length)
            out.write(buffer, offset, length)
        }
    }

    /**
     * Walks a page's content stream. Any text, clip, stroke, fill or shading marks the page
     * unsupported, while path-building operators only track the current point. Flagged images
     * still reach the callback, and the caller discards the page afterwards.
     */
    @Suppress("EmptyFunctionBlock")
    private class ImageScanner(
        page: PDPage,
        private val check: () -> Unit,
        private val onImage: (PDImage) -> Unit,
    ) : PDFGraphicsStreamEngine(page) {
        var unsupported = false
        /**
         * The engine asks for the current point while it builds paths.
         */
        private var point = PointF()

        override fun drawImage(pdImage: PDImage) {
            check()
            val matrix = graphicsState.currentTransformationMatrix
            // Stencil masks, sheared transforms and mirrored or zero-scaled images cannot be
            // reproduced by copying the raw image.
            if (
                pdImage.isStencil ||
                matrix.shearX != 0f ||
                matrix.shearY != 0f ||
                matrix.scaleX <= 0f ||
                matrix.scaleY <= 0f
            ) {
                unsupported = true
            }
            onImage(pdImage)
        }

        override fun showText(string: ByteArray) {
            // Tj and every string of TJ arrive here. Only non-empty strings count as visible text.
            if (string.isNotEmpty()) unsupported = true
        }

        /**
         * Rectangles add nothing by themselves; they matter only when later filled, stroked or
         * used as a clip, and those calls flag the page.
         */
        override fun appendRectangle(
            a: PointF,
            b: PointF,
            c: PointF,
            d: PointF,
        ) = Unit

        override fun clip(rule: Path.FillType) {
            unsupported = true
        }

        override fun moveTo(
            x: Float,
            y: Float,
        ) {
            point = PointF(x, y)
        }

        override fun lineTo(
            x: Float,
            y: Float,
        ) {
            point = PointF(x, y)
        }

        override fun curveTo(
            a: Float,
            b: Float,
            c: Float,
            d: Float,
            x: Float,
            y: Float,
        ) {
            point = PointF(x, y)
        }

        /**
         * Returns the end point of the last move, line or curve.
         */
        override fun getCurrentPoint() = point

        override fun closePath() = Unit

        override fun endPath() = Unit

        override fun strokePath() {
            unsupported = true
        }

        override fun fillPath(rule: Path.FillType) {
            unsupported = true
        }

        override fun fillAndStrokePath(rule: Path.FillType) {
            unsupported = true
        }

        override fun shadingFill(name: COSName) {
            unsupported = true
        }
    }
}
