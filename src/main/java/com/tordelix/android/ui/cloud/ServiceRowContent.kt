/*
 * Draws the tappable protocol row of the network-service form, showing the current kind's name
 * with a chevron and the protocol popover. Tapping sets the shared choosingProtocol flag to true
 * unless the form is connecting. The flag drives IosPresentation, and ProtocolPopover and its
 * content set it back to false on dismissal or selection.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText

internal class ServiceRowContent(
    private val form: NetworkServiceForm,
    private val choosingProtocol: MutableState<Boolean>,
    private val onChange: (NetworkServiceForm) -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
        // Weight comes from the RowScope receiver, so the box fills the width the row's other
        // children leave.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed on form so the connecting check reads the current form; while connecting, taps
            // leave the picker closed.
            val onClick = remember(form) {
                { if (!form.connecting) choosingProtocol.value = true }
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(36.dp).testTag("network-protocol").iosClick(onClick),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1 lets the name take the free width, which pushes the chevron to the
                // right end.
                Text(
                    text = CloudDriveKind.name(form.type),
                    modifier = Modifier.weight(1f),
                    color = IosPalette.text,
                    style = iosText(size = 14),
                )
                Text(
                    text = "›",
                    color = IosPalette.text,
                    style = iosText(size = 20),
                )
            }
            // Unit is passed while choosingProtocol is true and null otherwise; the lambda's
            // argument goes to ProtocolPopover's invoke, which takes Unit.
            IosPresentation(if (choosingProtocol.value) Unit else null) {
                ProtocolPopover(choosingProtocol, onChange, form).invoke(it)
            }
        }
        }
    }
}
