/*
 * Lists three CloudDriveKind protocols as popover items labelled by CloudDriveKind.name. Picking
 * one sends onChange a copy of the form with that type and an empty password, then closes the
 * picker by setting choosingProtocol to false.
 */
package com.tordelix.android.ui.cloud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.ui.IosPopoverItem

internal class ProtocolPopoverContent(
    private val onChange: (NetworkServiceForm) -> Unit,
    private val form: NetworkServiceForm,
    private val choosingProtocol: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        // Protocol kinds offered in the picker, as CloudDriveKind ids
        listOf(
            CloudDriveKind.WEBDAV,
            CloudDriveKind.WEBDAV_HTTPS,
            CloudDriveKind.SMB,
        ).forEach { type ->
            val onClick = remember(onChange, form, type) {
                {
                    onChange(form.copy(type = type, password = ""))
                    choosingProtocol.value = false
                }
            }
            IosPopoverItem(
                text = CloudDriveKind.name(type),
                onClick = onClick,
            )
        }
        }
    }
}
