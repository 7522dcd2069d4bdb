package com.tordelix.android.ui.sidebar

// Attachment limits: total size in bytes and number of files.
private const val MAX_BYTES = 20L * 1024 * 1024
/**
 * The byte limit above works out to 20,971,520 bytes (20 MiB).
 */
private const val MAX_FILES = 8

const val SUPPORT_EMAIL = "feedback@support.example"
