/*
 * Contract for loading, saving and deleting NetworkService records by id; read may throw
 * CloudError.
 */
package com.tordelix.android.clouddrivemanager

interface NetworkServiceStore {
    @Throws(CloudError::class)
    fun read(id: String): NetworkService
    fun write(id: String, service: NetworkService)
    fun remove(id: String)
}
