/*
 * Maps a flat page onto a page-turn shape. Progress and corner set the crease direction, the roll
 * radius and the crease position. map moves a point onto the flat part, the roll or the
 * folded-back part. bands cuts the projection range into strips of fixed angle, and polygon clips
 * the page to one strip.
 */
package com.tordelix.android.ui.reader

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Page-curl geometry: a flat page is rolled around a cylinder whose axis runs
 * along a (possibly tilted) crease line, and points are mapped onto that roll.
 */
class CurlGeometry(
    val width: Float,
    val height: Float,
    progress: Float,
    corner: Float,
) {
    data class Point(val x: Float, val y: Float)
    data class Surface(val x: Float, val y: Float, val z: Float)
    data class Band(val start: Float, val end: Float, val angle: Float)

    /**
     * Peaks at progress 0.5 and falls to zero at both ends, so tilt and radius vanish there.
     */
    private val curve = sin(progress.coerceIn(0f, 1f) * PI.toFloat()).coerceAtLeast(0f)
    private val slant = corner.coerceIn(-1f, 1f) * 0.48f * curve * width / height
    /**
     * (nx, ny) is the crease's unit normal, with slant as its tangent.
     */
    val nx = 1f / sqrt(slant * slant + 1f)
    val ny = slant * nx
    val radius = width * 0.115f * curve.pow(0.7f)
    /**
     * At progress 0 the radius is 0 and the crease equals width, which yields a single flat band.
     */
    val crease = width * nx * (1f - progress.coerceIn(0f, 1f)) - radius * PI.toFloat() / 2f
    private val minimum = -abs(ny) * height / 2f
    private val maximum = width * nx + abs(ny) * height / 2f

    /**
     * Signed distance along the normal from the left edge's midpoint. source inverts it, with t
     * running along the crease.
     */
    fun projection(p: Point): Float = p.x * nx + (p.y - height / 2f) * ny

    fun source(s: Float, t: Float): Point =
        Point(nx * s - ny * t, height / 2f + ny * s + nx * t)

    fun map(p: Point): Surface {
        val s = projection(p)
        val q = s - crease
        // Example: width 100, height 200, progress 0.5 and corner 0 give radius 11.5 and a crease
        // of about 31.94. A point at x = 40 then lands at about 39.36, with z about 2.71.
        val (curved, z) = when {
            q <= 0f -> s to 0f
            radius > 0.0001f && q < radius * PI.toFloat() -> {
                val a = q / radius
                crease + radius * sin(a) to radius * (1f - cos(a))
            }
            else -> crease - q + radius * PI.toFloat() to radius * 2f
        }
        val delta = curved - s
        return Surface(p.x + nx * delta, p.y + ny * delta, z)
    }

    fun bands(segments: Int = 40): List<Band> {
        val out = mutableListOf<Band>()
        // Order is a flat band (angle 0), then roll slices at their mid angle, then the back face
        // (angle PI), each clamped to the page.
        if (minimum < crease) out += Band(minimum, minOf(maximum, crease), 0f)
        if (radius > 0.0001f) {
            for (i in 0 until segments) {
                val a = max(minimum, crease + radius * PI.toFloat() * i / segments)
                val b = min(maximum, crease + radius * PI.toFloat() * (i + 1) / segments)
                if (b > a) out += Band(a, b, (i + 0.5f) * PI.toFloat() / segments)
            }
        }
        val cylinder = max(minimum, crease + radius * PI.toFloat())
        if (maximum > cylinder) out += Band(cylinder, maximum, PI.toFloat())
        return out
    }

    fun polygon(band: Band): List<Point> {
        var clipped = listOf(
            Point(0f, 0f), Point(width, 0f), Point(width, height), Point(0f, height),
        )
        clipped = clip(clipped, band.start, above = true)
        return clip(clipped, band.end, above = false)
    }

    /**
     * Keeps the part of a convex polygon on one side of a projection line. It inserts a crossing
     * point wherever an edge changes side.
     */
    private fun clip(input: List<Point>, boundary: Float, above: Boolean): List<Point> {
        val out = mutableListOf<Point>()
        if (input.isEmpty()) return out
        var previous = input.last()
        var previousDistance = projection(previous) - boundary
        val keep = if (above) {
            { distance: Float -> distance >= 0f }
        } else {
            { distance: Float -> distance <= 0f }
        }
        for (point in input) {
            val distance = projection(point) - boundary
            if (keep(previousDistance) != keep(distance)) {
                // Distances differ whenever keep differs, so the divisor is never zero.
                val t = previousDistance / (previousDistance - distance)
                out += Point(
                    previous.x + (point.x - previous.x) * t,
                    previous.y + (point.y - previous.y) * t,
                )
            }
            if (keep(distance)) out += point
            previous = point
            previousDistance = distance
        }
        return out
    }
}
