/*
 * Network service entry holding id, name, type, host, port and path.
 */
package com.tordelix.android.clouddrivemanager

data class DiscoveredNetworkService(
    val id: String,
    val name: String,
    val type: Int,
    val host: String,
    val port: Int,
    val path: String
)
