/*
 * Per-drive token storage; read and write may throw CloudError, but remove declares nothing.
 */
package com.tordelix.android.clouddrivemanager

interface CloudTokenStore {
    @Throws(CloudError::class)
    fun read(driveId: String): CloudToken?
    @Throws(CloudError::class)
    fun write(driveId: String, token: CloudToken)
    fun remove(driveId: String)
}
