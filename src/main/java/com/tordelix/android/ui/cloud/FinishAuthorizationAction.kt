/*
 * Callable wrapper that passes the callback Uri to model.finishAuthorization().
 */
package com.tordelix.android.ui.cloud

import android.net.Uri

internal class FinishAuthorizationAction(private val model: CloudViewModel) :
    (Uri) -> Unit {
    override fun invoke(uri: Uri) = model.finishAuthorization(uri)
}
