/*
 * One suspending call that sends parameters to an endpoint and returns a PanResponse.
 */
package com.tordelix.android.clouddrivemanager

interface BaiduTransport {
    suspend fun request(endpoint: String, parameters: Map<String, String>): PanResponse
}
