/*
 * Turns a list of comic pages into reader units. Wide pages can be cut into halves, uniform white
 * or black borders can be trimmed, and units can be paired into fixed-size two-page spread images.
 * prepare groups pages by comic and shifts ordinals so they stay distinct across books.
 * prepareBook does the per-page work, using decode for downsampled, EXIF-oriented bitmaps and
 * trimRect for the area to keep. Derived images are written as PNGs through write into a cache
 * folder named after the settings, so existing files are reused and only missing ones are
 * rendered.
 */
package com.tordelix.android.ui.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface

import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.platform.FileStore

import java.io.File

import kotlin.math.ceil
import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object ReaderPageLayout {
    suspend fun prepare(
        files: FileStore,
        original: List<Page>,
        config: ReaderConfig,
        dual: Boolean,
        white: Boolean,
    ): List<ReaderUnit> = withContext(Dispatchers.IO) {
        // Ordinals of each book are shifted by the number of pages in the books before it.
        var total = 0
        // groupBy keeps the order in which each comicId first appears. For example, books of 3 and
        // 5 pages give the second book ordinals 0..4, shifted to 3..7.
        original.groupBy { it.comicId }.values.flatMap { pages ->
            val offset = total
            // The offset is captured before total grows, so each book starts where the previous
            // one ended.
            total += pages.size
            prepareBook(files, pages, config, dual, white).map { unit ->
                unit.copy(ordinals = unit.ordinals.map { it + offset })
            }
        }
    }

    private suspend fun prepareBook(
        files: FileStore,
        original: List<Page>,
        config: ReaderConfig,
        dual: Boolean,
        white: Boolean,
    ): List<ReaderUnit> = withContext(Dispatchers.IO) {
        val plain = mutableListOf<ReaderUnit>()
        // Every setting that changes the rendered image is part of this directory name, so
        // changing a setting renders into a fresh folder instead of reusing stale files.
        val signature =
            "v1-${config.autoSplitHorizontalPages}-${config.splitVersion}-${config.borderTrimMode}-$dual-${config.autoPages}-$white"
        // groupBy never yields an empty group, so first() always has a page to read here.
        val directory = files.comicDirectory(original.first().comicId)
            .resolve("reader_cache/$signature").also(File::mkdirs)
        original.forEachIndexed { ordinal, sourcePage ->
            coroutineContext.ensureActive()
            // A page is split when height divided by width is under 0.88. A 2000x1400 page gives
            // 0.7 and is split; a 1000x1400 page gives 1.4 and is not.
            val split = config.autoSplitHorizontalPages && sourcePage.height.toDouble() / sourcePage.width < 0.88
            // With nothing to split or trim, the original page and path are kept and no bitmap is
            // decoded.
            if (!split && config.borderTrimMode == "off") {
                plain += ReaderUnit(sourcePage, listOf(ordinal))
                return@forEachIndexed
            }
            val source = sourcePage.path
            val bitmap = decode(files.resolve(source))
            try {
                // With an odd width the right half gets the extra column: width 1001 gives columns
                // 0..499 and 500..1000. With "rtl" the right half becomes slice 0.
                val slices = if (split) {
                    val middle = bitmap.width / 2
                    listOf(Rect(0, 0, middle, bitmap.height), Rect(middle, 0, bitmap.width, bitmap.height))
                        .let { if (config.splitVersion == "rtl") it.reversed() else it }
                } else listOf(Rect(0, 0, bitmap.width, bitmap.height))
                slices.forEachIndexed { slice, rect ->
                    coroutineContext.ensureActive()
                    var image = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
                    val unit = try {
                        val trim = trimRect(image, config.borderTrimMode)
                        if (trim != null) {
                            val trimmed = Bitmap.createBitmap(image, trim.left, trim.top, trim.width(), trim.height())
                            if (image !== bitmap && image !== trimmed) image.recycle()
                            image = trimmed
                        }
                        val target = File(directory, "${sourcePage.id}-$slice.png")
                        // A file already present under this signature directory is reused as it
                        // stands.
                        if (!target.isFile) write(image, target)
                        // The slice's share of the source range is split evenly. Null bounds read
                        // as 0..1, so two slices get 0..0.5 and 0..0.5..1.
                        val start = sourcePage.sourceStart ?: 0.0
                        val span = (sourcePage.sourceEnd ?: 1.0) - start
                        // Only unsplit units keep the original page in sources; halves carry an
                        // empty list, and spreads then fall back to the half's own page.
                        ReaderUnit(
                            page = sourcePage.copy(
                                id = "${sourcePage.id}:$signature:$slice",
                                path = "${sourcePage.comicId}/reader_cache/$signature/${target.name}",
                                width = image.width,
                                height = image.height,
                                sourceStart = start + span * slice / slices.size,
                                sourceEnd = start + span * (slice + 1) / slices.size,
                            ),
                            ordinals = listOf(ordinal),
                            sources = if (split) emptyList() else listOf(sourcePage),
                        )
                    } finally {
                        if (image != bitmap) image.recycle()
                    }
                    plain += unit
                }
            } finally {
                bitmap.recycle()
            }
        }
        if (!dual) return@withContext plain

        val paired = buildList {
            // A leading blank makes the first unit stand alone. With 5 units this gives
            // (blank,u0),(u1,u2),(u3,u4); without it, (u0,u1),(u2,u3),(u4,blank).
            if (config.autoPages) add(null)
            addAll(plain)
            if (size % 2 != 0) add(null)
        }.chunked(2).mapIndexed { index, pair ->
            coroutineContext.ensureActive()
            // Orientation 1 only swaps drawing order; ordinals below still follow pair order.
            val visual = if (config.orientation == 1) pair.reversed() else pair
            // Orientation is not in the signature, so it is part of the file name instead.
            val target = File(directory, "spread-${config.orientation}-$index.png")
            val size = 1_600 to 1_200
            if (!target.isFile) {
                val bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
                try {
                    bitmap.eraseColor(if (white) Color.WHITE else Color.BLACK)
                    val canvas = Canvas(bitmap)
                    visual.forEachIndexed { slot, item ->
                        item ?: return@forEachIndexed
                        val decoded = decode(files.resolve(item.page.path))
                        try {
                            // Each page is fitted into an 800x1200 half. A 1000x1500 page scales
                            // by min(0.8, 0.8) to 800x1200. Smaller pages are scaled up. Slot 0
                            // sits flush against the centre line from the left, slot 1 from the
                            // right, and both are centred vertically.
                            val scale = minOf(size.first / 2f / decoded.width, size.second.toFloat() / decoded.height)
                            val width = decoded.width * scale
                            val height = decoded.height * scale
                            val x = if (slot == 0) size.first / 2f - width else size.first / 2f
                            canvas.drawBitmap(decoded, null, RectF(x, (size.second - height) / 2f, x + width, (size.second + height) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
                        } finally {
                            decoded.recycle()
                        }
                    }
                    write(bitmap, target)
                } finally {
                    bitmap.recycle()
                }
            }
            // Each source page yields at least one unit, so padding never produces a pair of two
            // blanks and a unit is always found.
            val sample = pair.firstNotNullOf { it }
            ReaderUnit(
                page = sample.page.copy(
                    id = "spread:${sample.page.comicId}:$signature:$index",
                    path = "${sample.page.comicId}/reader_cache/$signature/${target.name}",
                    width = size.first,
                    height = size.second,
                ),
                ordinals = pair.filterNotNull().flatMap(ReaderUnit::ordinals),
                sources = visual.mapNotNull { it?.sources?.firstOrNull() ?: it?.page },
            )
        }
        paired
    }

    /**
     * Writing to a .tmp file and renaming means the target name never holds a partial PNG. check
     * throws if compression or renaming fails, and the finally block removes any leftover staging
     * file.
     */
    private fun write(bitmap: Bitmap, target: File) {
        val staging = File(target.parentFile, "${target.name}.tmp")
        try {
            staging.outputStream().use { output -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) }
            check(staging.renameTo(target))
        } finally {
            staging.delete()
        }
    }

    /**
     * The first pass reads only dimensions. The sample size doubles until the pixel count is at
     * most 12,000,000 and the longest side at most 8,192. For example, 6000x4000 has 24M pixels,
     * and sample size 2 gives 3000x2000, 6M pixels.
     */
    internal fun decode(file: File): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeFile(file.path, it) }
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        while (
            bounds.outWidth.toLong() / options.inSampleSize *
                (bounds.outHeight / options.inSampleSize) > 12_000_000L ||
            maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 8_192
        ) options.inSampleSize *= 2
        val decoded = checkNotNull(BitmapFactory.decodeFile(file.path, options)) { "无法读取漫画页" }
        // An unreadable EXIF block is treated as normal orientation.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        if (orientation == ExifInterface.ORIENTATION_NORMAL) return decoded
        // TRANSPOSE maps (x,y) to (y,x) and TRANSVERSE to (-y,-x). Values not listed leave the
        // identity matrix.
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> setValues(floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> setValues(floatArrayOf(0f, -1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
            }
        }
        // createBitmap may return the same object for an identity matrix, so decoded is recycled
        // only when a new bitmap was made, or when creation throws.
        return try {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { bitmap ->
                if (bitmap !== decoded) decoded.recycle()
            }
        } catch (error: Throwable) {
            decoded.recycle()
            throw error
        }
    }

    /**
     * Borders are searched on a copy whose longest side is at most 512. A pixel is border when
     * alpha is 8 or less, or all channels are at least 242 (white) or at most 13 (black). A row or
     * column is border when at least 98.5% of its pixels are. Each edge may move inward by under
     * 35% of the side, and columns are tested only between the kept rows. null means every edge
     * moved at most one pixel, or less than 40% of either side would remain.
     */
    internal fun trimRect(bitmap: Bitmap, mode: String): Rect? {
        if (mode == "off") return null
        // The floor of 1 keeps small images from being scaled up.
        val outputScale = maxOf(1f, maxOf(bitmap.width, bitmap.height) / 512f)
        val sample = Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width / outputScale).toInt()),
            maxOf(1, (bitmap.height / outputScale).toInt()),
            false,
        )
        try {
            val width = sample.width
            val height = sample.height
            val pixels = IntArray(width * height)
            sample.getPixels(pixels, 0, width, 0, 0, width, height)
            fun isBorder(white: Boolean, pixel: Int): Boolean = Color.alpha(pixel) <= 8 ||
                if (white) Color.red(pixel) >= 242 && Color.green(pixel) >= 242 && Color.blue(pixel) >= 242 else Color.red(pixel) <= 13 && Color.green(pixel) <= 13 && Color.blue(pixel) <= 13
            fun isRow(white: Boolean, y: Int): Boolean = (0 until width).count { isBorder(white, pixels[y * width + it]) } / width.toDouble() >= .985
            fun isColumn(white: Boolean, x: Int, from: Int, to: Int): Boolean = (from..to).count { isBorder(white, pixels[it * width + x]) } / (to - from + 1).toDouble() >= .985
            fun candidate(white: Boolean): Rect? {
                var top = 0
                var bottom = height - 1
                var left = 0
                var right = width - 1
                while (top < (height * .35).toInt() && isRow(white, top)) top++
                while (height - 1 - bottom < (height * .35).toInt() && bottom >= top && isRow(white, bottom)) bottom--
                while (left < (width * .35).toInt() && isColumn(white, left, top, bottom)) left++
                while (width - 1 - right < (width * .35).toInt() && right >= left && isColumn(white, right, top, bottom)) right--
                if (top <= 1 && height - 1 - bottom <= 1 && left <= 1 && width - 1 - right <= 1) return null
                if (right - left + 1 < width * .4 || bottom - top + 1 < height * .4) return null
                // The start is floored and the extent ceiled, then clamped. For a 2048-wide source
                // sampled at 512 with left 10 and right 501, x is 40 and the width is
                // ceil(492*4)=1968.
                val x = floor(left.toDouble() * bitmap.width / width).toInt()
                val y = floor(top.toDouble() * bitmap.height / height).toInt()
                return Rect(x, y, minOf(bitmap.width, x + ceil((right - left + 1).toDouble() * bitmap.width / width).toInt()), minOf(bitmap.height, y + ceil((bottom - top + 1).toDouble() * bitmap.height / height).toInt()))
            }
            // In any mode other than white or black, the smaller of the found rectangles wins,
            // which is the tighter trim.
            return when (mode) {
                "white" -> candidate(true)
                "black" -> candidate(false)
                else -> listOfNotNull(candidate(true), candidate(false)).minByOrNull { it.width().toLong() * it.height() }
            }
        } finally {
            // createScaledBitmap can return the input when sizes match, and the caller's bitmap
            // must not be recycled.
            if (sample !== bitmap) sample.recycle()
        }
    }

}
