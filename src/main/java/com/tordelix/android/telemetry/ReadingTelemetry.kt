/*
 * Tracks one reading session at a time and reports it through an EventTracker. Time and page
 * changes are counted twice: in pending counters, which flush sends as an engagement event and
 * then clears, and in totals, which close sends once. Every public method is synchronized and does
 * nothing unless open has started a session.
 */
package com.tordelix.android.telemetry

import kotlin.math.max

class ReadingTelemetry internal constructor(private val tracker: EventTracker, private val clock: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private var opened = false
    private var activeAt: Long? = null
    private var totalMs = 0L
    private var pendingMs = 0L
    private var changes = 0L
    private var pendingChanges = 0L
    private var auto = false
    private var autoPaused = false
    private val milestones = mutableSetOf<Pair<String, Int>>()
    private var lastPage: String? = null
    private val pages = mutableSetOf<String>()

    @Synchronized
    fun open(format: String, mode: Int, direction: Int, inNest: Boolean) {
        if (opened) return
        opened = true
        totalMs = 0L; pendingMs = 0L; changes = 0L; pendingChanges = 0L; lastPage = null; pages.clear(); milestones.clear(); auto = false; autoPaused = false
        tracker.track(Event.READER_OPEN, "format" to formatToken(format), "page_mode" to modeToken(mode), "direction" to directionToken(direction), "in_nest" to inNest)
    }

    @Synchronized
    fun active(value: Boolean) {
        if (!opened) return
        // While active, activeAt holds the start of the span not yet counted. Going inactive adds
        // that span and flushes it at once.
        if (value) { if (activeAt == null) activeAt = clock() } else { accumulate(); activeAt = null; flush() }
    }

    private fun accumulate() {
        val started = activeAt ?: return
        val now = clock()
        // The value is clamped at zero, so a clock that steps back adds nothing. activeAt then
        // moves to now, so the same span is never counted twice.
        val elapsed = max(now - started, 0L)
        totalMs += elapsed
        pendingMs += elapsed
        activeAt = now
    }

    @Synchronized
    fun flush() {
        if (!opened) return
        accumulate()
        if (pendingMs <= 0L && pendingChanges <= 0L) return
        tracker.track(Event.READER_ENGAGEMENT, "duration_ms" to pendingMs, "page_changes" to pendingChanges)
        pendingMs = 0L; pendingChanges = 0L
    }

    @Synchronized
    fun progress(book: String, page: String, ordinal: Int, count: Int) {
        if (!opened || count < 1 || ordinal !in 0 until count) return
        pages += page
        if (lastPage != null && lastPage != page) { changes++; pendingChanges++ }
        lastPage = page
        val percent = ((ordinal + 1L) * 100L) / count
        // Rounds down to quarters: ordinal 4 of 10 gives 50 percent and milestone 50, and ordinal
        // 0 of 3 gives 33 percent and milestone 25. Below 25 percent nothing is sent.
        val milestone = ((percent / 25L) * 25L).toInt()
        if (milestone >= 25 && milestones.add(book to milestone)) tracker.track(Event.READER_PROGRESS, "milestone" to milestone)
    }

    @Synchronized
    fun auto(enabled: Boolean, paused: Boolean, reason: String) {
        if (!opened) return
        val action = when {
            enabled && !auto -> "start"
            !enabled && auto -> "stop"
            // A pause or resume is reported only while auto-read stays enabled. A call that starts
            // or stops auto-read reports only start or stop.
            enabled && paused != autoPaused -> if (paused) "pause" else "resume"
            else -> null
        }
        auto = enabled; autoPaused = paused
        action?.let { tracker.track(Event.AUTO_READ, "action" to it, "reason" to reason) }
    }

    @Synchronized
    fun close() {
        if (!opened) return
        // Going inactive first flushes the last engagement. Stopping auto-read then sends a stop
        // with reason end if it was running. Both happen before the close event.
        active(false)
        auto(false, false, "end")
        tracker.track(Event.READER_CLOSE, "duration_ms" to totalMs, "page_changes" to changes, "unique_pages" to pages.size)
        opened = false; pages.clear(); milestones.clear()
    }
    companion object {
        fun modeToken(mode: Int) = when (mode) { 1 -> "scroll"; 2 -> "slide"; else -> "curl" }
        fun directionToken(direction: Int) = when (direction) { 1 -> "rtl"; 2 -> "vertical"; else -> "ltr" }
    }
}
