/*
 * Holds one release's version code, name, download URL, SHA-256 text and notes.
 */
package com.tordelix.android.platform

data class AppRelease(
    val code: Long, val name: String, val downloadUrl: String,
    val sha256: String, val notes: String
)
