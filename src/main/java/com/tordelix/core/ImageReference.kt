/*
 * Holds an entry string and a Long index as an immutable value with value-based equality.
 */
package com.tordelix.core

data class ImageReference(val entry: String, val index: Long)
