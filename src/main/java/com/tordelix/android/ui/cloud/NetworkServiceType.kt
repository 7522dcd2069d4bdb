/*
 * Connects the network-service form to the Int drive types of CloudDriveKind and draws two of its
 * pieces. NetworkServiceType maps each offered protocol to its raw Int, takes its display name and
 * default port from CloudDriveKind and NetworkService, and of turns a stored Int back into a
 * protocol. ProtocolField shows the name for a raw type and acts on taps only while enabled.
 * DiscoveredServiceItem shows a found service and, on tap, hands a new form built from it to
 * onChange, leaving the caller to store it.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.clouddrivemanager.DiscoveredNetworkService
import com.tordelix.android.clouddrivemanager.NetworkService
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText

/**
 * The protocols the service form offers, over the Int drive types the rest of the code stores
 * (CloudDriveKind.WEBDAV, WEBDAV_HTTPS, SMB).
 */
enum class NetworkServiceType(val rawValue: Int) {
    WebDAV(CloudDriveKind.WEBDAV),
    WebDAVHttps(CloudDriveKind.WEBDAV_HTTPS),
    SMB(CloudDriveKind.SMB);

    class Defaults(val port: String, val path: String)

    val displayName: String get() = CloudDriveKind.name(rawValue)
    /**
     * A new Defaults is built on each read, and the port is NetworkService.defaultPort for this
     * raw type, turned into text for the form.
     */
    val defaults: Defaults get() = Defaults(NetworkService.defaultPort(rawValue).toString(), "")

    companion object {
        /**
         * Any Int that matches no entry falls back to WebDAV, so of never returns null.
         */
        fun of(type: Int): NetworkServiceType = entries.firstOrNull { it.rawValue == type } ?: WebDAV
    }
}

/**
 * The protocol row of the service form: the current protocol's name; a tap asks for the chooser.
 * Only a new service may change its protocol.
 */
@Composable
internal fun RowScope.ProtocolField(type: Int, enabled: Boolean, onClick: () -> Unit) {
    // The click handler is attached either way, and when the row is disabled a tap simply does
    // nothing.
    Row(
        modifier = Modifier.weight(1f).height(36.dp).testTag("network-protocol").iosClick { if (enabled) onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Disabled rows use the placeholder colour and drop the chevron below.
        Text(CloudDriveKind.name(type), Modifier.weight(1f), color = if (enabled) IosPalette.text else IosPalette.placeholder, style = iosText(14))
        if (enabled) Text("›", color = IosPalette.text, style = iosText(20))
    }
}

/**
 * A chip for a service found on the LAN; a tap fills the form from it.
 */
@Composable
internal fun DiscoveredServiceItem(
    service: DiscoveredNetworkService,
    onChange: (NetworkServiceForm) -> Unit,
    form: NetworkServiceForm,
) {
    // A tap builds the whole form from form.discovered(service) and clears error, so an earlier
    // message does not stay on the filled form.
    Column(
        Modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(8.dp))
            .background(IosPalette.secondary)
            .border(1.dp, IosPalette.line, RoundedCornerShape(8.dp))
            .testTag("network-discovered-${service.id}")
            .iosClick { onChange(form.discovered(service).copy(error = null)) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(service.name, color = IosPalette.text, style = iosText(14, FontWeight.SemiBold), maxLines = 1)
        Text("${CloudDriveKind.name(service.type)} · ${service.host}", color = IosPalette.placeholder, style = iosText(12), maxLines = 1)
    }
}
