/*
 * Immutable reader settings in which every field has a default, so ReaderConfig() gives a full
 * baseline and copy() changes single settings.
 */
package com.tordelix.android.comicmanager.models

/**
 * splitVersion is the only nullable setting, and it starts null.
 */
data class ReaderConfig(
    val pageMode: Int = 0,
    val autoPages: Boolean = false,
    val autoSplitHorizontalPages: Boolean = false,
    val splitVersion: String? = null,
    val borderTrimMode: String = "off",
    val webtoonContentWidthRatio: Float = 1.0f,
    val orientation: Int = 0,
    val background: Int = 0,
    val showInfo: Boolean = true,
    val allTapNext: Boolean = false,
    val animated: Boolean = true,
    val applyToAll: Boolean = false,
    val autoPagingDuration: Float = 5.0f,
)
