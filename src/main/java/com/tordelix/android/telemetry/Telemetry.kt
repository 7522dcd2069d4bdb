package com.tordelix.android.telemetry

import com.tordelix.android.clouddrivemanager.CloudDriveKind
import kotlin.ranges.coerceAtLeast

/**
 * Formatting helpers shared by the event call sites. Each one turns raw values
 * into the tokens sent through EventTracker.
 */

/** Emits the terminal event of an action together with its outcome. */
fun EventTracker.result(
    event: Event,
    error: Throwable? = null,
    vararg params: Pair<String, Any?>,
) {
    if (error == null) {
        track(event, *params, "result" to "success")
    } else {
        // The error is reported only as its lowercased failure code.
        track(
            event,
            *params,
            "result" to "failure",
            "error_code" to Failures.code(error).name.lowercase(),
        )
    }
}

/** Maps the persisted provider type to its token. */
fun providerToken(type: Int): String = when (type) {
    CloudDriveKind.BAIDU -> "baidu"
    // Types 2 and 3 share one token, so events cannot tell them apart.
    CloudDriveKind.WEBDAV, CloudDriveKind.WEBDAV_HTTPS -> "webdav"
    CloudDriveKind.SMB -> "smb"
    CloudDriveKind.PAN123 -> "pan123"
    else -> "unknown"
}

/** Maps a file name to one of the imported formats; anything else is unknown. */
fun formatToken(name: String): String {
    // With no dot the whole name is matched, so "Book.CBZ" gives "cbz" and "README" is checked as
    // "readme".
    val extension = name.substringAfterLast('.').lowercase()
    return if (extension in EventSchema.tokens.getValue("format")) extension else "unknown"
}

/** Buckets a byte count at 10 MiB, 100 MiB and 1 GiB. */
fun sizeBucket(bytes: Long): String = when {
    // Upper bounds are exclusive: exactly 10 MiB (10,485,760 bytes) is already medium.
    bytes < 10L * MiB -> "small"
    bytes < 100L * MiB -> "medium"
    bytes < GiB -> "large"
    else -> "huge"
}

private const val MiB = 1024L * 1024L
private const val GiB = 1024L * 1024L * 1024L

/** Milliseconds elapsed since a [System.nanoTime] start, never negative. */
fun elapsedMs(start: Long): Long =
    (System.nanoTime() - start).coerceAtLeast(0) / 1_000_000L
