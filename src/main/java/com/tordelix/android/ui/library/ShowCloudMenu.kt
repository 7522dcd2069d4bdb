/*
 * Adapts the view model's menu call into a callback that takes the pressed drive.
 */
package com.tordelix.android.ui.library

import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.ui.cloud.CloudViewModel

private fun showCloudMenu(viewModel: CloudViewModel): (CloudDrive) -> Unit = { drive ->
    viewModel.showMenu(drive)
}
