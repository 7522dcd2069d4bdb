/*
 * Holds one cloud drive record, with createdAt defaulting to nowSeconds().
 */
package com.tordelix.android.comicmanager.models

data class CloudDrive(
    val id: String,
    val driveType: Int = 5,
    val name: String,
    val userId: String = "",
    val nickname: String = "",
    val createdAt: Long = nowSeconds()
)
