/*
 * Describes one tile's page-space rectangle and scale; pixel sizes round up and clamp between 1
 * and 3584.
 */
package com.tordelix.core

import kotlin.math.ceil

data class PdfTile(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val scale: Double,
) {
    val pixelWidth: Int get() = ceil(width * scale).toInt().coerceIn(1, PdfPageLayout.maxSide)
    val pixelHeight: Int get() = ceil(height * scale).toInt().coerceIn(1, PdfPageLayout.maxSide)
}
