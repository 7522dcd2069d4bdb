/*
 * Shared helpers for entity default values.
 */
package com.tordelix.android.comicmanager.models

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

/**
 * Unix time in whole seconds, dropping milliseconds.
 */
fun nowSeconds(): Long = System.currentTimeMillis() / 1000
