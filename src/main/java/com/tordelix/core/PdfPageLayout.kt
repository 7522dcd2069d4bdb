/*
 * Plans how a PDF page is rendered as bitmap tiles and whether a document reads better scrolled.
 * tiles splits very tall or very wide pages into strips whose other side follows coverRatio. It
 * picks one render scale that every tile shares. prefersScroll decides by a majority vote on page
 * shapes.
 */
package com.tordelix.core

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PdfPageLayout {
    const val maxSide = 3584
    const val maxPixels = 10_000_000
    private const val coverRatio = 0.7058823529411765

    fun tiles(width: Int, height: Int, maxTiles: Int = 2_500): List<PdfTile> {
        if (width !in 1..1_000_000 || height !in 1..1_000_000) {
            throw ComicImportException("PDF 页面尺寸无效或过大")
        }
        val ratio = height.toDouble() / width
        val vertical = ratio > 3.7
        val horizontal = ratio < 0.33
        val tileWidth = if (horizontal) height * coverRatio else width.toDouble()
        val tileHeight = if (vertical) width / coverRatio else height.toDouble()
        // A 1000×4000 page has ratio 4, so it is vertical: tiles are 1000 wide and 1000/0.7059 ≈
        // 1416.7 tall, giving ceil(2.82) = 3 tiles.
        val requestedTiles = when {
            vertical -> ceil(height / tileHeight)
            horizontal -> ceil(width / tileWidth)
            else -> 1.0
        }
        if (requestedTiles > maxTiles || maxTiles <= 0) {
            throw ComicImportException("PDF 页面或分块超过 2500 张上限")
        }
        // The render scale is at most 4×, and is also limited by the longest side and the total pixel count.
        val scale = minOf(
            4.0,
            maxSide / maxOf(tileWidth, tileHeight),
            sqrt(9_992_832.0 / (tileWidth * tileHeight)),
        )
        return List(requestedTiles.toInt()) { index ->
            val left = if (horizontal) index * tileWidth else 0.0
            val top = if (vertical) index * tileHeight else 0.0
            // The last tile is trimmed to what remains of the page, e.g. 4000 − 2×1416.7 ≈ 1166.7
            // tall.
            PdfTile(
                left = left,
                top = top,
                width = minOf(tileWidth, width - left),
                height = minOf(tileHeight, height - top),
                scale = scale,
            )
        }
    }

    fun prefersScroll(sizes: List<Pair<Int, Int>>): Boolean {
        if (sizes.isEmpty()) return false
        // Zero-size pages never count as wide but still count toward the total.
        val wideCount = sizes.count { (width, height) ->
            min(width, height) > 0 && max(width, height).toDouble() / min(width, height) >= 2.0
        }
        // Continuous scrolling is used when more than half of the pages have a long-to-short side ratio of at least 2.
        return wideCount > sizes.size / 2
    }
}
