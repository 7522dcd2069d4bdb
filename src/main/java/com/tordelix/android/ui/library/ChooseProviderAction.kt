/*
 * Wraps the view model's provider chooser as a no-argument callback.
 */
package com.tordelix.android.ui.library

import com.tordelix.android.ui.cloud.CloudViewModel

private fun chooseProviderAction(viewModel: CloudViewModel): () -> Unit = {
    viewModel.chooseProvider()
}
