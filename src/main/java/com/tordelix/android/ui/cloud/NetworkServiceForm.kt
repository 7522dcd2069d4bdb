/*
 * Holds the editable state of a network drive form as immutable strings and flags, and each edit
 * returns a new copy. service() turns the current fields into a NetworkService through
 * NetworkService.parse, which may throw CloudError. pasted() and discovered() fill type, host,
 * port and path from a pasted address or a found service, leaving a default port and a root path
 * blank.
 */
package com.tordelix.android.ui.cloud

import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.clouddrivemanager.CloudError
import com.tordelix.android.clouddrivemanager.DiscoveredNetworkService
import com.tordelix.android.clouddrivemanager.NetworkService

data class NetworkServiceForm(
    val driveId: String? = null,
    val name: String = "",
    val type: Int = CloudDriveKind.WEBDAV,
    val address: String = "",
    val username: String = "",
    val password: String = "",
    val port: String = "",
    val path: String = "",
    val connecting: Boolean = false,
    val error: String? = null,
    val certificatePin: String? = null,
    val portError: String? = null,
) {
    /**
     * A generated data-class toString would print every property, including username and password,
     * so a fixed text is returned instead.
     */
    override fun toString(): String = "NetworkServiceForm(redacted)"

    @Throws(CloudError::class)
    fun service(): NetworkService = NetworkService.parse(address, type, port, path, username, password)

    fun pasted(value: String): NetworkServiceForm {
        val changed = copy(address = value)
        // Only a multi-character jump that looks like a URL or path is treated as a pasted address to split up
        if (value.length - address.length <= 1) return changed
        // Text with neither "://" nor a slash is kept exactly as typed.
        if (value.contains("://").not() && value.contains('/').not()) return changed
        // A parse failure is swallowed and the raw address kept; port and path are passed empty,
        // so only the pasted text fills them.
        val parsed = runCatching {
            NetworkService.parse(value, type, "", "", username, password)
        }.getOrNull() ?: return changed
        return changed.copy(
            type = parsed.type,
            address = parsed.host,
            // The default port and the root path are left blank
            port = if (parsed.port == NetworkService.defaultPort(parsed.type)) "" else parsed.port.toString(),
            path = parsed.path.takeIf { it != "/" }.orEmpty(),
        )
    }

    /**
     * The certificate pin is cleared, so a pin held for an earlier server is not carried to this
     * one, while driveId, username and password stay as they were.
     */
    fun discovered(item: DiscoveredNetworkService): NetworkServiceForm = copy(
        name = item.name,
        type = item.type,
        address = item.host,
        port = if (item.port == NetworkService.defaultPort(item.type)) "" else item.port.toString(),
        path = item.path.takeIf { it != "/" }.orEmpty(),
        certificatePin = null,
    )
}
