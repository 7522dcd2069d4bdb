/*
 * Adapts the view model's open call into a callback that takes the chosen drive.
 */
package com.tordelix.android.ui.library

import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.ui.cloud.CloudViewModel

internal fun openCloudDrive(viewModel: CloudViewModel): (CloudDrive) -> Unit = { drive ->
    viewModel.open(drive)
}
