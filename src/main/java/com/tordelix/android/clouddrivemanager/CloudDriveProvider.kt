/*
 * Contract for a cloud drive backend: build the authorization URL, trade a code or refresh token
 * for a CloudToken, fetch the user, list folders page by page, and get download links.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri

interface CloudDriveProvider {
    val configured: Boolean
    /**
     * Null unless an implementation overrides it.
     */
    val downloadUserAgent: String? get() = null

    @Throws(CloudError::class)
    fun authorizationUrl(state: String): Uri
    @Throws(CloudError::class)
    suspend fun exchangeCode(code: String): CloudToken
    @Throws(CloudError::class)
    suspend fun refreshToken(refresh: String): CloudToken
    @Throws(CloudError::class)
    suspend fun user(token: String): CloudUser
    suspend fun listFiles(token: String, parentId: String, cursor: String?): CloudDirectory
    suspend fun downloadLink(token: String, fileId: String): String
}
